// Stand-in for the engine's DSNewsItem: one entry of the store's ds/news.json in the request language.
package de.jalmetix.scarpedAPI;

public class DSNewsItem {
    private final String title;
    private final String detailText;
    private final String imageURL;

    DSNewsItem(String title, String detailText, String imageURL) {
        this.title = title;
        this.detailText = detailText;
        this.imageURL = imageURL;
    }

    public String getTitle() {
        return title;
    }

    public String getDetail_text() {
        return detailText;
    }

    public String getImageURL() {
        return imageURL;
    }
}
