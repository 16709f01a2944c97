/*
 * Shares a text message through a social app by building a platform-specific Intent and starting
 * it from the stored Activity. Results go back through the native methods onSucceeded or
 * notInstalled. setCurrentActivity must be called before send, since sendIntent uses the stored
 * Activity.
 */
package jp.co.gu3.social;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

public class SocialKit {

  /**
   * Used both to reach the UI thread and to start the share Intent.
   */
  static Activity currentActivity;

  public static void setCurrentActivity(Activity activity) {
    currentActivity = activity;
  }

  /** ソーシャルサービスの種類を表す列挙型 */
  enum Platform {
    Facebook, Twitter, Line, GoogleX, Lobi
    ;
  }

  public static class Share {

    /**
     * platform is an ordinal of Platform, so 0 is Facebook, 1 Twitter and 2 Line; 3 and 4 build no
     * intent, so no callback fires, and values outside 0..4 throw ArrayIndexOutOfBoundsException.
     */
    public static void send(final int platform, String message) {

      Intent intent = null;

      switch (Platform.values()[platform]) {

        case Facebook: {
          intent = createFacebookIntent(message);
        } break;

        case Twitter: {
          intent = createTwitterIntent(message);
        } break;

        case Line: {
          intent = createLineIntent(message);
        } break;
      }

      if (intent != null) {
        sendIntent(platform, intent);
      }
    }

    static void sendIntent(final int platform, final Intent intent) {

      // Runs on the UI thread, and the callback is made from there after startActivity returns.
      currentActivity.runOnUiThread(new Runnable() {
        @Override
        public void run() {

          try {

            currentActivity.startActivity(intent);
            onSucceeded(platform);

          } catch (ActivityNotFoundException e) {

            // Thrown when no app handles the intent, e.g. the Facebook intent is pinned to one
            // package.
            notInstalled(platform);
          }
        }
      });
    }

    static Intent createFacebookIntent(String message) {

      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/plain");
      intent.setPackage("com.facebook.katana");
      intent.putExtra(Intent.EXTRA_TEXT, message);
      return intent;
    }

    static Intent createTwitterIntent(String message) {

      // The message is appended to the URL as is.
      String url = "http://twitter.com/share?text=" + message;
      return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    static Intent createLineIntent(String message) {

      String url = "line://msg/text/" + message;
      return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    static native void notInstalled(int platform);
    static native void onSucceeded(int platform);
  }
}
