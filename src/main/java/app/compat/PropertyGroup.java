/*
 * Models a tree of named property sets: each group holds a name, a Properties table and an ordered
 * list of child groups. equals compares groups structurally and recursively, and toString renders
 * the whole subtree as indented text through format, which calls itself for each child one level
 * deeper. clear empties the subtree from the leaves upward.
 */
package app.compat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class PropertyGroup {
    
    public String name;
    public Properties properties;
	public List<PropertyGroup> children;
	
	public PropertyGroup() {
		this.name = null;
		this.properties = new Properties();
		this.children = new ArrayList<>();
	}
	
	public void addChild(PropertyGroup child) {
		children.add(child);
	}
	
	public void clear() {
		properties.clear();
		for (PropertyGroup child : children) {
			child.clear();
		}
		children.clear();
	}
	
	/**
	 * Both key sets are copied to String arrays and sorted so they can be compared pairwise; a key
	 * that is not a String makes toArray throw ArrayStoreException. Example: keys {b, a} and {a,
	 * b} both sort to [a, b], then values are compared key by key.
	 */
	public final boolean equalProperties(Properties p1, Properties p2) {
		String[] keys1 = p1.keySet().toArray(new String[0]);
		Arrays.sort(keys1);
		
		String[] keys2 = p2.keySet().toArray(new String[0]);
		Arrays.sort(keys2);
		
		boolean test = true;
		test &= (keys1.length == keys2.length);
		
		if (test) {
			for (int i = 0; i < keys1.length && test; i++) {
				String key1 = keys1[i];
				String key2 = keys2[i];
				test &= key1.equals(key2);
				
				if (test) {
					Object object1 = p1.get(key1);
					Object object2 = p2.get(key2);
					test &= ((object1 == null && object2 == null) || (object1 != null && object1.equals(object2)));
				}
			}
		}
		
		return test;
	}
	
	public final int childCount() {
		return children.size();
	}
	
	public PropertyGroup getChild(int index) {
		// Out-of-range indexes return null instead of throwing.
		return index >= 0 && index < childCount() ? children.get(index) : null;
	}
	
	@Override
	public boolean equals(Object o) {
		if (o instanceof PropertyGroup) {
			PropertyGroup other = (PropertyGroup) o;
			
			boolean test = true;
			test &= ((this.name == null && other.name == null) || (this.name != null && this.name.equals(other.name)));
			test &= this.equalProperties(this.properties, other.properties);
			// Children are compared in list order, so the same children in another order make the
			// groups unequal.
			test &= (this.children.size() == other.children.size());
			
			if (test) {
				for (int i = 0; i < children.size() && test; i++) {
					test &= children.get(i).equals(other.children.get(i));
				}
			}
			
			return test;
		} else {
			return false;
		}
	}
	
	public String getName() {
		return this.name;
	}
	
	public Properties getProperties() {
		return properties;
	}

	public final String format(PropertyGroup group, int level) {
		StringBuilder builder = new StringBuilder();
		StringBuilder indentationBuilder = new StringBuilder();
		
		// Each level adds two spaces: at level 2 the banners get four spaces and each property
		// line six, since property lines add two more.
		for (int l = 0; l < level; l++) indentationBuilder.append("  ");
		
		String name = group.getName();
		// A null or empty name is shown as MAIN.
		if (name == null || name.length() == 0) name = "MAIN";
		
		builder.append(indentationBuilder);
		builder.append("----------------------------------------------\n");
		builder.append(indentationBuilder);
		builder.append("GROUP ");
		builder.append(name);
		builder.append("\n");
		builder.append(indentationBuilder);
		builder.append("----------------------------------------------\n");
		
		Properties properties = group.getProperties();
		String[] keys = properties.keySet().toArray(new String[0]);
		Arrays.sort(keys);
		
		for (String key : keys) {
			StringBuilder sb = new StringBuilder();
			sb.append("  ");
			sb.append(key);
			sb.append(" = '");
			sb.append(properties.get(key));
			sb.append("';");
			sb.append("\n");
			
			builder.append(indentationBuilder);
			builder.append(sb);
		}
		
		for (int i = 0; i < group.childCount(); i++) {
			builder.append(format(group.getChild(i), level + 1));
		}
		
		builder.append(indentationBuilder);
		builder.append("----------------------------------------------\n");

		return builder.toString();
	}
	
	public boolean isEmpty() {
		// The name is not considered, so a named group with no properties and no children counts
		// as empty.
		return childCount() == 0 && properties.isEmpty();
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return format(this, 0);
	}
}
