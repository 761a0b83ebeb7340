package LanlaDor;

class TextNode extends ParamBase {

	public TextNode() {
		// Fixes this parameter's kind at construction.
		a(13, 1);
	}

	public String getText() {
		return a();
	}

}
