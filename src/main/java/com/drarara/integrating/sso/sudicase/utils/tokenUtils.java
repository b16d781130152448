/*
 * Declares an empty public class named tokenUtils with no members.
 */
package com.drarara.integrating.sso.sudicase.utils;

public class tokenUtils {
}
