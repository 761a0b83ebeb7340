/*
 * Parameter node whose getText returns its text value.
 */
package LanlaDor;

class TextNode extends ParamBase {

	public TextNode() {
		setKindAndMode(13, 1);
	}

	public String getText() {
		return getTextValue();
	}

}
