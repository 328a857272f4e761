package support.content.pm;

import android.os.IBinder;

/**
 * Stands for the hidden android.content.pm.IPackageDataObserver passed to the reflective
 * clearApplicationUserData call of ManagerSpaceActivity (below API 19 only).
 */
public interface PackageDataObserver {
    IBinder asBinder();
}
