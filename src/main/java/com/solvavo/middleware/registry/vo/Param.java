package com.solvavo.middleware.registry.vo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * A single value of a service input or output, the "param" element. All fields are attributes.
 * The order is kept as text; callers that need a position parse it.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "param")
public class Param {

	@XmlAttribute(name = "name")
	private String name;

	@XmlAttribute(name = "source")
	private String source;

	@XmlAttribute(name = "target")
	private String target;

	@XmlAttribute(name = "dataType")
	private String dataType;

	@XmlAttribute(name = "targetDataType")
	private String targetDataType;

	@XmlAttribute(name = "smsName")
	private String smsName;

	@XmlAttribute(name = "format")
	private String format;

	@XmlAttribute(name = "formatvalue")
	private String formatvalue;

	@XmlAttribute(name = "order")
	private String order;

	public String getName() {
		return name;
	}

	public String getSource() {
		return source;
	}

	/**
	 * @return the target, or an empty string when the param has none
	 */
	public String getTarget() {
		return target == null ? "" : target;
	}

	public String getDataType() {
		return dataType;
	}

	public String getTargetDataType() {
		return targetDataType;
	}

	/**
	 * @return the name shown in sms messages, or an empty string when the param has none
	 */
	public String getSmsName() {
		return smsName == null ? "" : smsName;
	}

	public String getFormat() {
		return format;
	}

	public String getFormatvalue() {
		return formatvalue;
	}

	public String getOrder() {
		return order;
	}
}
