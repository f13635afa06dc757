// Stand-in for the engine's DSRegionWeatherData: the weather of one station set of a DS region (store's ds/weather.json).
package de.jalmetix.scarpedAPI;

public class DSRegionWeatherData {
    private final String name;
    private final int mountainWeatherCode;
    private final float mountainTemperature;
    private final float mountainWindSpeed;
    private final long mountainSnowDepthCentiMeters;
    private final float valleyTemperature;
    private final float valleyWindSpeed;
    private final long valleySnowDepthCentiMeters;
    private final DSForecastDateCodesArray forecastDateCodes;

    DSRegionWeatherData(String name, int mountainWeatherCode, float mountainTemperature, float mountainWindSpeed,
                        long mountainSnowDepthCentiMeters, float valleyTemperature, float valleyWindSpeed,
                        long valleySnowDepthCentiMeters, DSForecastDateCodesArray forecastDateCodes) {
        this.name = name;
        this.mountainWeatherCode = mountainWeatherCode;
        this.mountainTemperature = mountainTemperature;
        this.mountainWindSpeed = mountainWindSpeed;
        this.mountainSnowDepthCentiMeters = mountainSnowDepthCentiMeters;
        this.valleyTemperature = valleyTemperature;
        this.valleyWindSpeed = valleyWindSpeed;
        this.valleySnowDepthCentiMeters = valleySnowDepthCentiMeters;
        this.forecastDateCodes = forecastDateCodes;
    }

    public String getName() {
        return name;
    }

    public int getMountainWeatherCode() {
        return mountainWeatherCode;
    }

    public float getMountainTemperature() {
        return mountainTemperature;
    }

    public float getMountainWindSpeed() {
        return mountainWindSpeed;
    }

    public long getMountainSnowDepthCentiMeters() {
        return mountainSnowDepthCentiMeters;
    }

    public float getValleyTemperature() {
        return valleyTemperature;
    }

    public float getValleyWindSpeed() {
        return valleyWindSpeed;
    }

    public long getValleySnowDepthCentiMeters() {
        return valleySnowDepthCentiMeters;
    }

    public DSForecastDateCodesArray getForecastDateCodes() {
        return forecastDateCodes;
    }
}
