// Stand-in for com.google.android.gms.maps.CameraUpdate (Google Maps SDK): a camera move that GoogleMap applies.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    interface Move {
        CameraPosition apply(CameraPosition current, int widthPx, int heightPx);
    }

    private final Move move;

    CameraUpdate(Move move) {
        this.move = move;
    }

    CameraPosition applyTo(CameraPosition current, int widthPx, int heightPx) {
        return move.apply(current, widthPx, heightPx);
    }
}
