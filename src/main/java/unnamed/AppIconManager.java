/*
 * Keeps one launcher icon component active according to a stored preference. setWantedIcon saves a
 * normalized key in private shared preferences. syncEnabledIcon later reads that key and, if it
 * differs from the icon currently reported, enables its component, disables every other key in
 * ICON_KEYS and republishes shortcuts. getCurrentIcon decides which icon is showing by scanning
 * ICON_KEYS in order against the package manager's component states. componentFor is the only
 * mapping from a key to a component name, so keys and components must stay in step through it.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import com.evdavan.app.ShortcutHelper;

/** Switches the launcher icon by enabling exactly one of the icon components. */
public final class AppIconManager {

  public static final String PREFS_NAME = "dadras_icon";
  public static final String KEY_WANTED = "wanted";

  public static final String DEFAULT_ICON = "violet-gold";

  public static final String[] ICON_KEYS = {
      "violet-gold", "teal-plum", "clay-sage", "indigo-rose", "graphite",
      "navy-gold-bright", "wine-turquoise", "walnut-amber", "forest-peach"
  };

  /**
   * For example, "teal-plum" maps to com.evdavan.app.Icon_teal_plum in this app's package.
   */
  public static ComponentName componentFor(Context context, String key) {
    return new ComponentName(context.getPackageName(), "com.evdavan.app.Icon_" + key.replace('-', '_'));
  }

  /** Enables the wanted icon, disables the others and republishes shortcuts. */
  public static void syncEnabledIcon(Context context) {
    String wanted = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        .getString(KEY_WANTED, null);
    // Returns early when nothing was requested or the wanted icon already shows, so no setting
    // changes and shortcuts are not republished.
    if (wanted == null || wanted.equals(getCurrentIcon(context))) return;

    PackageManager pm = context.getPackageManager();
    try {
      // The wanted component is enabled before the rest are disabled, so at least one icon stays
      // enabled throughout the switch.
      pm.setComponentEnabledSetting(componentFor(context, wanted),
          PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
      for (String key : ICON_KEYS) {
        if (!key.equals(wanted)) {
          pm.setComponentEnabledSetting(componentFor(context, key),
              PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        }
      }
    } catch (RuntimeException e) {
      return; // the switch was refused; leave everything as it is
    }
    ShortcutHelper.publishShortcuts(context);
  }

  public static String getCurrentIcon(Context context) {
    PackageManager pm = context.getPackageManager();
    for (String key : ICON_KEYS) {
      int state = pm.getComponentEnabledSetting(componentFor(context, key));
      // A component in default state counts only for DEFAULT_ICON. For example, when no setting
      // was ever changed, every state is default and the first key returns.
      if (state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
          || (state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT && DEFAULT_ICON.equals(key))) {
        return key;
      }
    }
    return DEFAULT_ICON;
  }

  public static ComponentName getCurrentComponent(Context context) {
    return componentFor(context, getCurrentIcon(context));
  }

  /**
   * Matching is exact and case-sensitive, so a null or unknown key maps to DEFAULT_ICON.
   */
  public static String normalizeIcon(String key) {
    for (String k : ICON_KEYS) if (k.equals(key)) return k;
    return DEFAULT_ICON;
  }

  /** Stores the wanted icon; syncEnabledIcon applies it. */
  public static void setWantedIcon(Context context, String key) {
    if (key == null || key.isEmpty()) return;
    context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
        .putString(KEY_WANTED, normalizeIcon(key)).apply();
  }
}
