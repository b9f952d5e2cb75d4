package be.ralvatix.skos.core;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlValue;

public class Count {
	
	String role=null;
	
	int count=0;
	
	private String category = null;
	
	private boolean pure = true;

	public Count() {
	}
	
	public Count(Count template){
		this.role = template.role;
		this.count = template.count;
		this.category = template.category;
		this.pure = template.pure;
	}

	public Count(String key, int value, String category,boolean pure){
		if(key==null){
			role = null;
		}
		else{
		    role=key.trim();
		}
		count=value;
		if(category==null||category.isEmpty()){
			this.category =null; 
		}
		else{
			this.category =category.trim();
		}
		this.pure=pure;
	}
	
	@XmlValue
	public int getCount(){
		return count;
	}
	
	@XmlAttribute (required=true)
	public String getRole(){
		if(role == null){
			return null;
		}
		else{
		    return role;
		}
	}

	@XmlAttribute (required=false)
	public String getCategory(){
		if(category == null){
			return null;
		}
		else{
		    return category.toString();
		}
	}

	public void setCount(int value){
		count=value;
	}
	
	public void setRole(String key){
		if(key==null){
			role = null;
		}
		else{
		    role=key.trim();
		}
	}
	
	public void setCategory(String key){
		if(key==null || key.isEmpty()){
			category = null;
		}
		else{
			category=key.trim();
		}
	}
	
	/** Update the category and pure status. 
	 * The category is voided if it does not coincide with the new category; the count becomes unpure if the new pure attribute is false*/ 
	public void mergeCategory(Count newCount){
		String newCategory=newCount.getCategory();
		
		if(newCategory==null){
			// this new count does not contain any known category --> void category
			this.category = null;
		}
		else{
			if(!newCategory.equals(this.category)){
				//this.category contains another category --> void category
				this.category = null;
			}
			else{
			   // this count contains an unpure category.
			   if(!newCount.isPure()){
				   this.pure = false;
			   }
			}
		}
				
	}
	
	public String toString(){
		return role+"="+count+" "+ (category==null ? "*" : category) + (pure?"!":"" );
	}

	@XmlAttribute (required=false)
	public boolean isPure() {
		return pure;
	}

	public void setPure(boolean pure) {
		this.pure = pure;
	}

}
