/*
 * Holds the app's custom permission name for cloud-to-device push messages.
 */
package mobi.zalmerix.Romano;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "mobi.zalmerix.Romano.permission.C2D_MESSAGE";
  }
}
