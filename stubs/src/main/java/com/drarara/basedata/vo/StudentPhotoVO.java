/*
 * Stand-in for the basedata service's StudentPhotoVO (that service's code is not part of this
 * repository). This service only names the type (SchoolFaceMapper).
 */
package com.drarara.basedata.vo;

import com.drarara.basedata.entity.StudentPhoto;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class StudentPhotoVO extends StudentPhoto {

	private static final long serialVersionUID = 1L;
}
