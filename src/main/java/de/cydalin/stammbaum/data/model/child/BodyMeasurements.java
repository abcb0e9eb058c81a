/*
 * Holds a child's height, weight and head circumference as primitive doubles, read and written by
 * Jackson under fixed property names. Because inclusion is NON_DEFAULT and a double defaults to 0,
 * a measurement left at 0 is omitted from the written JSON, and a missing property reads back as
 * 0. A zero value and an unrecorded one therefore cannot be told apart.
 */
package de.cydalin.stammbaum.data.model.child;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.cydalin.stammbaum.brickbuilder.LexiconDoc;

/**
 * Body measurement data of a child.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_DEFAULT)
public class BodyMeasurements {

	/**
	 * Body length.
	 */
	@JsonProperty("height")
	@LexiconDoc(key = "enum.measurementtype.height", synonyms = { "label.dev.title", "label.view.tab_perinatal" })
	private double height;

	/**
	 * Body weight.
	 */
	@JsonProperty("weight")
	@LexiconDoc(key = "enum.measurementtype.weight", synonyms = { "label.dev.title", "label.view.tab_perinatal" })
	private double weight;

	/**
	 * Head circumference in centimeters.
	 */
	@JsonProperty("headCircumferenceCm")
	@LexiconDoc(key = "enum.measurementtype.head_circumference", synonyms = { "label.dev.title", "label.view.tab_perinatal" })
	private double headCircumferenceCm;

	public double getHeight() {
		return height;
	}

	public void setHeight(double height) {
		this.height = height;
	}

	public double getWeight() {
		return weight;
	}

	public void setWeight(double weight) {
		this.weight = weight;
	}

	public double getHeadCircumferenceCm() {
		return headCircumferenceCm;
	}

	public void setHeadCircumferenceCm(double headCircumferenceCm) {
		this.headCircumferenceCm = headCircumferenceCm;
	}
}
