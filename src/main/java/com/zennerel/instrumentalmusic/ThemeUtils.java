package com.zennerel.instrumentalmusic;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;

/** Reads the styles and colours the screens' themes name. */
public class ThemeUtils {

  /** The resources of the last style handed out, from which its colours are read. */
  private static Resources styleResources;

  /** Returns the resource that the theme attribute refers to, or 0 when the theme sets none. */
  public static int resolveThemeRes(Context context, int attr) {
    // The array is recycled right after the read and must not be used after recycle().
    TypedArray values = context.obtainStyledAttributes(new int[] {attr});
    int res = values.getResourceId(0, 0);
    values.recycle();
    return res;
  }

  /** Returns the theme resource as a style whose colours getPrimaryColor and getSecondaryColor read. */
  public static int getStyleResource(Context context, int themeRes) {
    // getPrimaryColor and getSecondaryColor read colours through these resources, so this call
    // must come first. Until then styleResources is null.
    styleResources = context.getResources();
    return themeRes;
  }

  public static int getPrimaryColor(int styleRes) {
    // Gives 0 when the style sets no primary text colour.
    return getStyleColor(styleRes, android.R.attr.textColorPrimary, 0);
  }

  public static int getSecondaryColor(int styleRes, int fallbackColor) {
    return getStyleColor(styleRes, android.R.attr.textColorSecondary, fallbackColor);
  }

  public static int getThemeColor(Context context, int attr) {
    TypedArray values = context.obtainStyledAttributes(new int[] {attr});
    int color = values.getColor(0, 0);
    values.recycle();
    return color;
  }

  private static int getStyleColor(int styleRes, int attr, int fallbackColor) {
    // The style is applied to a fresh theme, so the caller's own theme does not affect the colours
    // read.
    TypedArray values = styleResources.newTheme().obtainStyledAttributes(styleRes, new int[] {attr});
    int color = values.getColor(0, fallbackColor);
    values.recycle();
    return color;
  }
}
