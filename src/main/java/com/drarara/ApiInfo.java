package com.drarara;

/**
 * One controller route that PreAuthGenerateSQLUtil turns into a BLADE_SCOPE_API row.
 */
public class ApiInfo {

	/** resource code: the controller class and the URL, joined by ":" */
	public String code;

	/** scope name: the route's @ApiOperation value */
	public String name;

	/** scope path: the route's URL */
	public String url;
}
