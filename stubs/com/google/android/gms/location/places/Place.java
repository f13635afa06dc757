// Stand-in for Google Play services Places (com.google.android.gms.location.places.Place), which no registry serves.
package com.google.android.gms.location.places;

public interface Place {
    CharSequence getName();
}
