/*
 * The constructor accepts a Rect and a string but keeps neither, so instances hold no state.
 */
package app.media;

import android.graphics.Rect;

public final class TextBounds {
  public TextBounds(Rect bounds, String text) {
  }
}
