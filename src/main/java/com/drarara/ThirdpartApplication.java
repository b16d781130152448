/*
 * Starts the Spring Cloud service named "drarara-thirdpart", with Feign clients scanned from the
 * listed packages so the controllers here can call the storage, user, system and visitor services
 * through them.
 */
package com.drarara;

import org.springblade.core.cloud.feign.EnableBladeFeign;
import org.springblade.core.launch.BladeApplication;
import org.springframework.cloud.client.SpringCloudApplication;

/**
* 第三方应用服务启动类
**/
@EnableBladeFeign(basePackages = {
        "com.drarara.thirdpart.feign",
        "com.drarara.thirdpart.dormitory.feign",
        "com.drarara.basedata.feign",
        "org.springblade.system.user.feign",
        "org.springblade.system.feign",
        "com.drarara.visitor.feign",
        "com.drarara.newstudent.fegin"
})
@SpringCloudApplication
public class ThirdpartApplication {
    public static void main(String[] args) {
        // The name passed first is the application name given to the launcher. The class argument
        // tells Spring where component scanning starts.
        BladeApplication.run("drarara-thirdpart", ThirdpartApplication.class, args);
    }
}
