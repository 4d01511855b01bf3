/*
 * Keeps an ordered list of conditions, each pairing an int column id with any value object.
 */
package app.data;

import java.util.ArrayList;

public class ConditionList {
	
	public class ConditionEntry {
		public int id;
		public Object value;
		
		public ConditionEntry(int id, Object value) {
			this.value = value;
			this.id = id;
		}
	}
	
	 //Conditions are represented as a List of ConditionEntry objects
	 public ArrayList<ConditionEntry> conditions;
	
	 public ConditionList(int initialCapacity) {
		 conditions = new ArrayList<ConditionEntry>(initialCapacity);
	 }
	 
	 /**
	  * Does not check for an existing entry with the same colID, so one column can hold several
	  * conditions.
	  */
	 public void addCondition(int colID, Object condition) {
		 conditions.add(new ConditionEntry(colID, condition));
	 }
	 
	 /**
	  * Index is a position in insertion order, not a column id; an index out of range throws
	  * IndexOutOfBoundsException.
	  */
	 public ConditionEntry getCondition(int index) {
		 return conditions.get(index);
	 }
	 
	 public void clear() {
		 conditions.clear();
	 }
	 
	 public int getCount() {
		 return conditions.size();
	 }	 

}
