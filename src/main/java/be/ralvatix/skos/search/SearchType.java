/*
 * Holds a search type's input number, index, optional list, label and icon. setAbout splits an
 * about of the form input_index[_list] into its parts, and getAbout joins them back. Input starts
 * at -2 and becomes -1 when the about starts with an underscore.
 */
package be.ralvatix.skos.search;

import org.apache.log4j.Logger;

/**
 * A search type, identified by an about of the form input_index[_list].
 */
public class SearchType{
	
	   private static final Logger log = Logger.getLogger(SearchType.class);
	private int input=-2;
	private String index=null;
	private String list=null;
	private String label =null;
	private String icon=null;
	public String getAbout() {
		// A negative input prints nothing, so input -1 with index abc and no list gives _abc.
		return ""+((input>=0)?input:"")+"_"+(index!=null?index:"")+(list!=null?('_'+list):"");
	}
	public void setAbout(String anAbout) {
		if(anAbout==null)return;
		int pos1=anAbout.indexOf('_');
		if (pos1<0){
			setIndex(anAbout);
			return;
		}
		if (pos1>0){
			// A non-numeric part before the first underscore throws NumberFormatException; for
			// 2_x_y the input is 2, the index x and the list y.
			setInput(Integer.parseInt(anAbout.substring(0, pos1)));
		} else {
			setInput(-1);
		}
		int pos2=anAbout.indexOf('_',pos1+1);
		if(pos2<0){
			setIndex(anAbout.substring(pos1+1));
		}else{
			setIndex(anAbout.substring(pos1+1,pos2));
			setList(anAbout.substring(pos2+1));
		}
	}
	public int getInput() {
		return input;
	}
	public void setInput(int input) {
		this.input = input;
	}
	public String getIndex() {
		return index;
	}
	public void setIndex(String index) {
		this.index = index;
	}
	public String getList() {
		return list;
	}
	public void setList(String list) {
		this.list = list;
	}
	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public String getIcon() {
		return icon;
	}
	public void setIcon(String icon) {
		this.icon = icon;
	}

	
}
