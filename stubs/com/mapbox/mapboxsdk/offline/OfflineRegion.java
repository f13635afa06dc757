// Stand-in for Mapbox 6.8.1's OfflineRegion, compiled over the AAR's class (same name wins): the real one
// downloads through the native libmapbox-gl, which can't load here, and no tile server can be reached.
// The region keeps its definition, metadata, download state and observer; its status counts the tiles
// its pyramid needs. Set active, it reports that status and then a connection error, as the real one
// does when no server answers; nothing is ever downloaded.
package com.mapbox.mapboxsdk.offline;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;

import java.lang.reflect.Constructor;

public class OfflineRegion {
    public static final int STATE_INACTIVE = 0;
    public static final int STATE_ACTIVE = 1;

    private final OfflineManager manager;
    private final long id;
    private final OfflineRegionDefinition definition;
    private byte[] metadata;
    private int state = STATE_INACTIVE;
    private boolean deliverInactiveMessages;
    private boolean isDeleted;
    private OfflineRegionObserver observer;

    public interface OfflineRegionObserver {
        void onStatusChanged(OfflineRegionStatus status);

        void onError(OfflineRegionError error);

        void mapboxTileCountLimitExceeded(long limit);
    }

    public interface OfflineRegionStatusCallback {
        void onStatus(OfflineRegionStatus status);

        void onError(String error);
    }

    public interface OfflineRegionDeleteCallback {
        void onDelete();

        void onError(String error);
    }

    public interface OfflineRegionUpdateMetadataCallback {
        void onUpdate(byte[] metadata);

        void onError(String error);
    }

    OfflineRegion(OfflineManager manager, long id, OfflineRegionDefinition definition, byte[] metadata) {
        this.manager = manager;
        this.id = id;
        this.definition = definition;
        this.metadata = metadata;
    }

    public boolean isDeliveringInactiveMessages() {
        return deliverInactiveMessages;
    }

    public void setDeliverInactiveMessages(boolean deliverInactiveMessages) {
        this.deliverInactiveMessages = deliverInactiveMessages;
    }

    private boolean deliverMessages() {
        return state == STATE_ACTIVE || deliverInactiveMessages;
    }

    public long getID() {
        return id;
    }

    public OfflineRegionDefinition getDefinition() {
        return definition;
    }

    public byte[] getMetadata() {
        return metadata;
    }

    public void setObserver(OfflineRegionObserver observer) {
        this.observer = observer;
    }

    public void setDownloadState(int state) {
        if (isDeleted || this.state == state) {
            return;
        }
        this.state = state;
        if (state != STATE_ACTIVE) {
            return;
        }
        manager.getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (observer == null || !deliverMessages()) {
                    return;
                }
                long tiles = requiredTileCount();
                long limit = manager.getOfflineMapboxTileCountLimit();
                String style = definition instanceof OfflineTilePyramidRegionDefinition
                        ? ((OfflineTilePyramidRegionDefinition) definition).getStyleURL() : null;
                if (style != null && style.startsWith("mapbox://") && tiles > limit) {
                    observer.mapboxTileCountLimitExceeded(limit);
                    return;
                }
                observer.onStatusChanged(status());
                observer.onError(error(OfflineRegionError.REASON_CONNECTION, "No tile server can be reached"));
            }
        });
    }

    public void getStatus(final OfflineRegionStatusCallback callback) {
        manager.getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (isDeleted) {
                    callback.onError("This region has been deleted");
                } else {
                    callback.onStatus(status());
                }
            }
        });
    }

    public void delete(final OfflineRegionDeleteCallback callback) {
        final boolean wasDeleted = isDeleted;
        if (!isDeleted) {
            isDeleted = true;
            state = STATE_INACTIVE;
            manager.delete(this);
        }
        manager.getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (wasDeleted) {
                    callback.onError("This region has been deleted");
                } else {
                    callback.onDelete();
                }
            }
        });
    }

    public void updateMetadata(final byte[] bytes, final OfflineRegionUpdateMetadataCallback callback) {
        if (!isDeleted) {
            metadata = bytes;
            manager.save();
        }
        final boolean deleted = isDeleted;
        manager.getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (deleted) {
                    callback.onError("This region has been deleted");
                } else {
                    callback.onUpdate(bytes);
                }
            }
        });
    }

    /** Tiles (512 px, one zoom level per integer zoom) that cover the bounds over the zoom range. */
    long requiredTileCount() {
        LatLngBounds b = definition.getBounds();
        double min = 0;
        double max = 22;
        if (definition instanceof OfflineTilePyramidRegionDefinition) {
            min = ((OfflineTilePyramidRegionDefinition) definition).getMinZoom();
            max = Math.min(22, ((OfflineTilePyramidRegionDefinition) definition).getMaxZoom());
        }
        long count = 0;
        for (int z = (int) Math.floor(min); z <= (int) Math.ceil(max); z++) {
            long n = 1L << z;
            long x0 = tileX(b.getLonWest(), n);
            long x1 = tileX(b.getLonEast(), n);
            long y0 = tileY(b.getLatNorth(), n);
            long y1 = tileY(b.getLatSouth(), n);
            count += (x1 - x0 + 1) * (y1 - y0 + 1);
        }
        return count;
    }

    private static long tileX(double lon, long n) {
        return Math.min(n - 1, Math.max(0, (long) Math.floor((lon + 180.0) / 360.0 * n)));
    }

    private static long tileY(double lat, long n) {
        double r = Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, lat)));
        double y = (1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2 * n;
        return Math.min(n - 1, Math.max(0, (long) Math.floor(y)));
    }

    private OfflineRegionStatus status() {
        try {
            Constructor<OfflineRegionStatus> c = OfflineRegionStatus.class.getDeclaredConstructor(
                    int.class, long.class, long.class, long.class, long.class, long.class, boolean.class);
            c.setAccessible(true);
            // Completed counts stay zero and the required count is the tile count alone, whereas
            // the SDK counts every resource the region needs, not only tiles.
            return c.newInstance(state, 0L, 0L, 0L, 0L, requiredTileCount(), false);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static OfflineRegionError error(String reason, String message) {
        try {
            Constructor<OfflineRegionError> c = OfflineRegionError.class.getDeclaredConstructor(String.class, String.class);
            c.setAccessible(true);
            return c.newInstance(reason, message);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
