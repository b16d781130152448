/*
 * Stand-in for the visitor service's InoutRegisterDTO (that service's code is not part of this
 * repository): one pass through a face terminal, as the face platform reports it.
 */
package com.drarara.visitor.dto;

import lombok.Data;

import java.io.Serializable;

@Data
public class InoutRegisterDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private String outid;
	private String name;
	private String opertime;
	private String photourl;
	private String temperature;
	private String termname;
	private Integer ioflag;
}
