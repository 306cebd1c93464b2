/*
 * Lets the user narrow down sections of wildsoft.ru through up to three cascading spinners and
 * opens the chosen page in HTMLActivity. Picking a main entry restarts the one loader at level 0:
 * it fetches the site root and lists the select options whose value starts with a script name tied
 * to that entry, and these fill the sub spinner. In sections with a third level, picking a sub
 * entry restarts the loader at level 1 on that entry's link and lists the anchors under #links
 * into the variant spinner. The fragment's level field, set by whichever listener last restarted
 * the loader, tells onLoadFinished which spinner the result fills. The button joins the site root
 * with the relative link of the last filled spinner.
 */
package ru.f1n.wildsoft;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import ru.f1n.HTMLActivity;
import ru.f1n.R;

public class Wildsoft extends Fragment implements LoaderManager.LoaderCallbacks<ArrayList<WildsoftLink>>{
	
	 static final String TAG = "Wildsoft";
	 static final int LOADER_ID = 1;	
	 private Spinner mainspinner;
	 private ProgressBar subpb;
	 private ProgressBar varpb;
	 private Spinner subspinner;
	 private Spinner varspinner;
	 private Button wsbtn;
	 
	 /**
	  * Labels of the main spinner, read from a string array resource.
	  */
	 private String[] mainchoice;		
	 private int selectedMainChoice;
	 private int selectedSubChoice;
	 /**
	  * 0 while loading the sub list and 1 while loading the variant list.
	  */
	 private int level;	
     /**
      * Holds the fragment, because inside the anonymous listeners this refers to the listener, not
      * to the loader callbacks.
      */
     private Wildsoft frcntx;
     private boolean has3level;
     
     @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        Log.d(TAG,"onCreate");
	        
	        selectedMainChoice = 0;	        
	        Bundle bndl = new Bundle();
			bndl.putInt("choice",selectedMainChoice);			
	        // Task does not override onStartLoading, so this only registers the loader. Fetches
	        // start only through the forceLoad calls in the listeners.
	        getLoaderManager().initLoader(LOADER_ID, bndl, this);                
	        frcntx = this;	        
	        level = 0;
	        has3level = false;
	    }
     
	    @Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			
	    	Log.d(TAG,"onCreateView");	    	
	    	getActivity().setTitle("Wildsoft");			
			View layoutView = inflater.inflate(R.layout.wildsoft, container, false);			
			wsbtn = (Button) layoutView.findViewById(R.id.wsbtn);	
			subpb = (ProgressBar) layoutView.findViewById(R.id.sub_pb);
			varpb = (ProgressBar) layoutView.findViewById(R.id.var_pb);
			mainspinner = (Spinner) layoutView.findViewById(R.id.main_spinner);
			
			mainchoice = getActivity().getResources().getStringArray(R.array.string_array_wildsoft);
			ArrayAdapter<String>adp = new ArrayAdapter<String>(getActivity(),R.layout.simple_dropdown_item,mainchoice);        
	        mainspinner.setAdapter(adp);		    	    
	        mainspinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() { 	
	            public void onItemSelected(AdapterView<?> arg0, View arg1,	int position, long id) {
	            	// Every new main choice hides the lower controls first; for position 0 nothing
	            	// else happens and nothing is loaded.
	            	wsbtn.setVisibility(View.GONE);
	            	varspinner.setVisibility(View.GONE);
	            	subspinner.setVisibility(View.GONE);
	            	level = 0;
	            	selectedMainChoice = position;
	            	
	            	// Разделы с третьим уровнем выбора
	            	if (position == 1 || position == 4 || position == 5 || position == 6 || position == 9)
	        		  has3level = true;
	            	else
	            		has3level = false;	            	
	            	
	            	if (selectedMainChoice > 0) {
	            		Bundle bndl = new Bundle();
	    				bndl.putInt("choice",selectedMainChoice);
	    				// An empty path makes the loader fetch the site root.
	    				bndl.putString("url", "");
	    				bndl.putInt("level", level);
	    				// Restarting with the same id drops the previous load. forceLoad is needed
	    				// because the loader does not start by itself.
	    				Loader<ArrayList<WildsoftLink>> loader = getLoaderManager().restartLoader(LOADER_ID, bndl, frcntx);
	    				loader.forceLoad();				
	    				// The bar is hidden again in onLoadFinished.
	    				subpb.setVisibility(View.VISIBLE);
	            	}
	            }
	             
	    	    public void onNothingSelected(AdapterView<?> arg0) {}	        
	    	});
	        
	        subspinner = (Spinner) layoutView.findViewById(R.id.sub_spinner);
	        varspinner = (Spinner) layoutView.findViewById(R.id.var_spinner);
	        subspinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() { 	
	            public void onItemSelected(AdapterView<?> arg0, View arg1,	int position, long id) {
	            	// In two-level sections a sub choice starts no load; the button reads the sub
	            	// spinner directly.
	            	if (has3level) {
	            		wsbtn.setVisibility(View.GONE);
		            	varspinner.setVisibility(View.GONE);	            	
		            	level = 1;		            	
		            	selectedSubChoice = position;
		            	// Index 0 is the "Выберите раздел..." entry that the loader puts first
		            	// with an empty link.
		            	if (selectedSubChoice > 0) {
		            		Bundle bndl = new Bundle();
		    				bndl.putInt("choice",selectedMainChoice);		    				
		    				bndl.putInt("level", level);
		    				if (subspinner.getSelectedItem() != null)
		    					bndl.putString("url", ((WildsoftLink)subspinner.getSelectedItem()).getLink());		    				
		    				Loader<ArrayList<WildsoftLink>> loader = getLoaderManager().restartLoader(LOADER_ID, bndl, frcntx);
		    				loader.forceLoad();
		    				varpb.setVisibility(View.VISIBLE);
		            	} else
		            		varspinner.setVisibility(View.GONE);
	            	}	            	
	            }
	             
	    	    public void onNothingSelected(AdapterView<?> arg0) {}	        
	    	});
	        	        	        
			wsbtn.setOnClickListener(new View.OnClickListener() {				
				public void onClick(View v) {					
					WildsoftLink myLinks = new WildsoftLink();
					if (has3level) {
	            		 if (varspinner.getSelectedItem() != null)
	            			 myLinks = (WildsoftLink)varspinner.getSelectedItem();
	            	} else 
	            		if (subspinner.getSelectedItem() != null)
	            			myLinks = (WildsoftLink)subspinner.getSelectedItem();
					
					 // An empty link, as on the placeholder entries, opens nothing.
					 if (!myLinks.getLink().isEmpty()) {
                		 Intent i = new Intent(getActivity(), HTMLActivity.class);
                		 // Links from the page are relative to the site root, so the root is put
                		 // in front.
                		 i.putExtra(HTMLActivity.url_string, "http://wildsoft.ru/"+myLinks.getLink());
                	     startActivity(i);                	     
                	 } 
                 }});
	        
			 return layoutView;			
	    }
	    	    	   
		public Loader<ArrayList<WildsoftLink>> onCreateLoader(int id, Bundle args) {
			Log.d(TAG,"onCreateLoader");	
			Loader<ArrayList<WildsoftLink>> loader = null;
			// Only LOADER_ID gets a loader; any other id gets null.
			if (id == 1)	
		  	  loader = new Task(getActivity(), args);		  	
		    return loader;
		}	
		
		public void onLoadFinished(Loader<ArrayList<WildsoftLink>> loader, ArrayList<WildsoftLink> data) {
			Log.d(TAG,"onLoadFinished");
			// Null means the fetch failed: the spinners are left as they were, the progress bars
			// stop and a toast tells of it.
			if (data!= null) {						
				// The level set by the last listener tells where the result goes: level 0 fills
				// the sub spinner, level 1 the variant spinner.
				switch (level) {  
			        case 0: 
				            subpb.setVisibility(View.GONE);
				            ArrayAdapter<WildsoftLink> adp0 = new ArrayAdapter<WildsoftLink>(getActivity(),R.layout.simple_dropdown_item,data);								            				        
				            subspinner.setAdapter(adp0);				        	
				        	subspinner.setVisibility(View.VISIBLE);
				        	// In three-level sections the button waits until the variant spinner
				        	// is filled.
				        	if (has3level) 
				        		;
				        	else
				        		wsbtn.setVisibility(View.VISIBLE);
				        	break;

			        case 1:
			        	    varpb.setVisibility(View.GONE);
			        	    
			        	    ArrayAdapter<WildsoftLink> adp1 = new ArrayAdapter<WildsoftLink>(getActivity(),R.layout.simple_dropdown_item,data);
			        	    varspinner.setAdapter(adp1);
				        	varspinner.setVisibility(View.VISIBLE);
				        	if (has3level)
				        		 wsbtn.setVisibility(View.VISIBLE);
				        	else
				        		;
				            break;

			        default:
			            break;
			    }				
			} else {
				// Both bars are hidden, because it is not known which load failed.
				subpb.setVisibility(View.GONE);
				varpb.setVisibility(View.GONE);
				Toast.makeText(getActivity(), "Не удалось загрузить страницу!", Toast.LENGTH_LONG).show();
			}
		}
		
		public void onLoaderReset(Loader<ArrayList<WildsoftLink>> loader) {
			 Log.d(TAG,"onLoaderReset");
		}
		
		@Override
		public void onAttach(Activity activity) {
			 super.onAttach(activity);
			 Log.d(TAG,"onAttach");			
		}
	    
	    @Override
	    public void onDetach() {
	        super.onDetach();
	        Log.d(TAG,"onDetach");
	    }				 
		
	    /**
	     * Static, so the loader holds no reference to the fragment; all its input comes from the
	     * bundle.
	     */
	    private static final class Task extends AsyncTaskLoader<ArrayList<WildsoftLink>>{
	    	
	    	/**
	    	 * These defaults hold only when no bundle is given, in which case url stays null.
	    	 */
	    	private int level = 1;
	    	private String domain = "http://wildsoft.ru/";
	    	private int choice;
	    	private String url;
	    	
			public Task(Context context, Bundle args) {
				super(context);
				if (args != null) {
					choice = args.getInt("choice");					
					level = args.getInt("level");
					// Level 0 passes an empty path, so its url is the site root itself.
					url = domain+args.getString("url");
				}
			}
			
			@Override
			public ArrayList<WildsoftLink> loadInBackground() {				
				ArrayList<WildsoftLink> result = new ArrayList<WildsoftLink>();
				Elements links = null;
				Document doc;
				WildsoftLink wsl;
				
				try {
					
					// Jsoup's timeout is in milliseconds, so 10 seconds.
					doc = Jsoup.connect(url)
					    	 	 .timeout(10000)
					    	 	.get();							
					
					if (level == 0) { //Главное меню	
						switch (choice) {       
						    // Choice 0 returns only the prompt entry, although the page was still
						    // fetched.
						    case 0:	 	
						    	    wsl = new WildsoftLink();
									wsl.setLink("");
									wsl.setTitle("Выберите раздел..");
									result.add(wsl);
									return result;									
								       
						    // Each case selects option elements inside a select whose value
						    // attribute starts with the given script name; the value becomes the
						    // link and the text becomes the title.
						    case 1: links = doc.select("select option[value^=gp.php?]");
						    		break;
						    case 2: links = doc.select("select option[value^=cir.php?]");
						    		break;
						    case 3: links = doc.select("select option[value^=gpr.php?]");
						    		break;
						    case 4: links = doc.select("select option[value^=drv.php?]");
						    		break;
						    case 5: links = doc.select("select option[value^=cha.php?]");
						    		break;
						    case 6: links = doc.select("select option[value^=eng.php?]");
						    		break;
						    case 7: links = doc.select("select option[value^=tyr.php?]");
						    		break;
						    case 8: links = doc.select("select option[value^=cnt.php?]");
						    		break;
						    case 9: links = doc.select("select option[value^=stat.php?]");
						    		break;
						    case 10: links = doc.select("select option[value^=rank.php?]");
						    		break;
						    // A choice above 10 leaves links null, so the loop below throws and
						    // the catch returns null.
						    default: break;							    
						}
						
						// The placeholder goes first with an empty link, so index 0 of the sub
						// spinner never opens or loads anything.
						wsl = new WildsoftLink();
						wsl.setLink("");
						wsl.setTitle("Выберите раздел...");
						result.add(wsl);
						for (Element el: links) {				
							 wsl = new WildsoftLink();							
							 wsl.setLink(el.attr("value"));
							 wsl.setTitle(el.text());	
							 result.add(wsl);
						}						
						
					} else if (level == 1) { //Подменю - ссылки берутся из #links						
						
					    	// No placeholder here, so index 0 of the variant list is a real link;
					    	// a page without #links gives an empty list rather than null.
					    	links = doc.select("#links a");						
						
						for (Element el: links) {
							 wsl = new WildsoftLink();							
							 wsl.setLink(el.attr("href"));														 
						     wsl.setTitle(el.text());						    	  
						     result.add(wsl);				         				         
					         
						}														
					}
					
				} catch (Exception e) {
					// Any network or parse error gives null, which onLoadFinished reports.
					result=null;
				}
				// An empty list still counts as success, so onLoadFinished shows an empty spinner
				// instead of the toast.
				return result;				
			}						
	    }	    
}
