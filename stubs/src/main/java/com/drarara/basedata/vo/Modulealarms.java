/*
 * Stand-in for the basedata service's Modulealarms VO (that service's code is not part of this
 * repository): a row of the room module alarm view V_ROOM_MODULE_ALARM_ALL, whose entity this
 * repository holds as thirdpart.dormitory.entity.Modulealarms.
 */
package com.drarara.basedata.vo;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class Modulealarms extends com.drarara.thirdpart.dormitory.entity.Modulealarms {
}
