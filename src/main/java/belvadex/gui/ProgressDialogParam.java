package belvadex.gui;

public class ProgressDialogParam {
	public int n;

	public String s;

	public ProgressDialogParam(int n_, String s_) {
		n = n_;
		s = s_;
	}
}
