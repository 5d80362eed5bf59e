// Small replacement for the bar graph library's bar, written for this project: a name, a value and a colour.
package com.echo.holographlibrary;

public class Bar {

	private int color;
	private String name;
	private float value;

	public void setColor(int color) {
		this.color = color;
	}

	int getColor() {
		return color;
	}

	public void setName(String name) {
		this.name = name;
	}

	String getName() {
		return name;
	}

	public void setValue(float value) {
		this.value = value;
	}

	float getValue() {
		return value;
	}
}
