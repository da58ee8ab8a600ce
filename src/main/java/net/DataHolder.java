/*
 * Process-wide registry that maps string ids to weak references, so an object can be handed
 * between components without keeping it alive. getInstance lazily creates the one shared instance.
 */
package net;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class DataHolder {

	private static DataHolder instance;
	Map<String, WeakReference<Object>> data;
	  
	  public DataHolder(){
		  data = new HashMap<String, WeakReference<Object>>();
	  }
	  
	  public static synchronized DataHolder getInstance(){
		  
	    if (instance == null) instance = new DataHolder();
	    return instance;
	  }

	  public void save(String id, Object object){
	    data.put(id, new WeakReference<>(object));
	  }

	  public Object retrieve(String id){
	    WeakReference<Object> objectReference = data.get(id);
	    // Null when the id was never saved or when the object has since been garbage collected.
	    return (objectReference != null) ? objectReference.get() : null;
	  }
}
