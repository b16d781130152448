/*
 * Lazily builds one IdentityManager from ice_client.properties on the classpath and keeps it in a
 * static field. It returns null when the file is absent or the factory throws, so callers can
 * report a configuration error.
 */
package com.drarara.integrating.ice.utils;

import com.wiscom.is.IdentityFactory;
import com.wiscom.is.IdentityManager;

import org.apache.ibatis.javassist.bytecode.stackmap.TypeData;

public class IdentityManagerUtil {
    private static IdentityManager manager = null;


    public static IdentityManager getIdentityManager() {

        if (manager != null) {
            return manager;
        }

        java.net.URL resource = TypeData.ClassName.class.getClassLoader().getResource("ice_client.properties");
        if (resource == null) {
            return null;
        }
        String path = resource.getPath();

        IdentityFactory factory = null;
        try {
            factory = IdentityFactory.createFactory(path);
            IdentityManager manager = factory.getIdentityManager();
            // Only a successful manager is cached; after a null result every call retries the
            // lookup.
            IdentityManagerUtil.manager = manager;
            return manager;
        } catch (Exception e) {

            e.printStackTrace();
        }

        return null;
    }
}
