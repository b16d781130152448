/*
 * Stand-in for the basedata service's AreasVO (that service's code is not part of this
 * repository): an area as its dorm-building lists give it.
 */
package com.drarara.basedata.vo;

import com.drarara.basedata.entity.Areas;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class AreasVO extends Areas {

	private static final long serialVersionUID = 1L;
}
