package com.dorrovio.sps.spsutil;

import android.content.Context;
import android.content.pm.PackageManager;

public class Functions {
    public static boolean checkPermission(String permiso, Context contexto) {
        return contexto.checkCallingOrSelfPermission(permiso) == PackageManager.PERMISSION_GRANTED;
    }
}
