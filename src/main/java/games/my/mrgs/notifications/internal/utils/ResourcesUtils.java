/*
 * Looks up resource IDs by name within the app's own package, one resource type per method, and
 * maps an ID back to its entry name. The methods keep no state; each call asks the context's
 * Resources afresh.
 */
package games.my.mrgs.notifications.internal.utils;

import android.content.Context;
import android.content.res.Resources;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class ResourcesUtils {

  /**
   * Value that getIdentifier returns when no resource of that name and type exists, so callers
   * compare results against it to detect a failed lookup.
   */
  public static final int ID_NULL = 0;

  private static final String TYPE_DRAWABLE = "drawable";
  private final static String TYPE_LAYOUT = "layout";
  private final static String TYPE_MIPMAP = "mipmap";
  private final static String TYPE_STRING = "string";
  private final static String TYPE_VIEW_ID = "id";

  private ResourcesUtils() {
  }

  /**
   * The package name from the context limits the lookup to this application's resources.
   */
  public static int getDrawableId(@NonNull Context context, @NonNull String resourceName) {
    return context.getResources()
                  .getIdentifier(resourceName, TYPE_DRAWABLE, context.getPackageName());
  }

  public static int getDrawableOrMipmapId(@NonNull Context context, @NonNull String resourceName) {
    Resources resources = context.getResources();
    int resId = resources.getIdentifier(resourceName, TYPE_DRAWABLE, context.getPackageName());
    // Drawable is tried first, and mipmap is looked up only on a miss, so a name present in both
    // types resolves to the drawable. If neither type has it, the result stays ID_NULL.
    if (resId == ID_NULL) {
      resId = resources.getIdentifier(resourceName, TYPE_MIPMAP, context.getPackageName());
    }
    return resId;
  }

  public static int getLayoutId(@NonNull Context context, @NonNull String resourceName) {
    return context.getResources()
                  .getIdentifier(resourceName, TYPE_LAYOUT, context.getPackageName());
  }

  public static int getMipmapId(@NonNull Context context, @NonNull String resourceName) {
    return context.getResources()
                  .getIdentifier(resourceName, TYPE_MIPMAP, context.getPackageName());
  }

  @Nullable
  public static String getResourceEntryName(@NonNull Context context, int resourceId) {
    Resources resources = context.getResources();
    try {
      return resources.getResourceEntryName(resourceId);
    } catch (Resources.NotFoundException ignore) {
      return null;
    }
  }

  public static int getStringId(@NonNull Context context, @NonNull String resourceName) {
    return context.getResources()
                  .getIdentifier(resourceName, TYPE_STRING, context.getPackageName());
  }

  public static int getViewId(@NonNull Context context, @NonNull String resourceName) {
    return context.getResources()
                  .getIdentifier(resourceName, TYPE_VIEW_ID, context.getPackageName());
  }

}
