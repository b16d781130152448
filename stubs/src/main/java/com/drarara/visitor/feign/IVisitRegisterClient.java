/*
 * Stand-in for the visitor service's Feign client (that service's code is not part of this
 * repository). Served by stubs/FaceServer.java or the real drarara-visitor.
 */
package com.drarara.visitor.feign;

import com.drarara.visitor.dto.InoutRegisterDTO;
import org.springblade.core.tool.api.R;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;

@FeignClient(value = "drarara-visitor", contextId = "iVisitRegisterClient")
public interface IVisitRegisterClient {

	/**
	 * registers a visitor's pass (in or out) with the visitor service
	 */
	@PostMapping("/client/visit-register/inout-register")
	R inoutRegister(@RequestBody InoutRegisterDTO inoutRegisterDTO);
}
