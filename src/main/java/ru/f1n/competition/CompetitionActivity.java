/*
 * Lets the signed-in user pick five finishing places and a best-lap pilot, then saves that pick as
 * a Result object. onCreate shows a progress dialog and loads Pilots ordered by Num into one
 * adapter shared by all six spinners. It then looks up the user's existing Result, preselects its
 * stored names, and dismisses the dialog. The submit button reuses that loaded Result when there
 * is one and otherwise builds a new one. If submit is pressed before the lookup returns, vote is
 * still null, so a new object is built.
 */
package ru.f1n.competition;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

import ru.f1n.R;
import ru.f1n.quotes.QuoteDialog;

public class CompetitionActivity extends Activity {

    /**
     * Pilot names in query order; the one shared adapter is backed by this list, so a given index
     * means the same pilot in every spinner.
     */
    private ArrayList<String> pilots;
    private Spinner place1, place2, place3, place4, place5, bestlap;
    private Context context;

    private QuoteDialog mProgressDialog;
    /**
     * Set by the lookup callback, and null when the user has no Result or the lookup fails; the
     * submit handler reuses it or creates one when it is null.
     */
    private ParseObject vote;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("CompetitionActivity", "onCreate");
        
        context = this;
        setContentView(R.layout.main_competition);
        
        // Shown before either query starts; each callback path below dismisses it, whether the
        // load succeeds or fails.
        mProgressDialog = new QuoteDialog(this);
        mProgressDialog.show();
        
        pilots = new ArrayList<>();
        
        place1 = (Spinner) findViewById(R.id.place1);
        place2 = (Spinner) findViewById(R.id.place2);
        place3 = (Spinner) findViewById(R.id.place3);  
        place4 = (Spinner) findViewById(R.id.place4);
        place5 = (Spinner) findViewById(R.id.place5);
        bestlap = (Spinner) findViewById(R.id.bestlap);         
        
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Pilots");
        query.orderByAscending("Num");
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> PilotList, ParseException e) {
                if (e == null) {
                	for(ParseObject item: PilotList) {
                	   pilots.add(item.getString("Name"));
                    }
                	
                    // getPosition below maps a stored name back to an index in this adapter; for
                    // example, with pilots [A, B, C] and Place2 equal to C, place2 is set to 2.
                    ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, pilots);
                    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    place1.setAdapter(dataAdapter);
                    place2.setAdapter(dataAdapter);
                    place3.setAdapter(dataAdapter);
                    place4.setAdapter(dataAdapter);
                    place5.setAdapter(dataAdapter);
                    bestlap.setAdapter(dataAdapter);
                    
                    //load current vote
                 	ParseQuery<ParseObject> vote_query = ParseQuery.getQuery("Result");
                 	// Only the first Result matching the current user is used, even if more exist.
                 	vote_query.whereEqualTo("User", ParseUser.getCurrentUser());
                 	
                 	// fetched off the main thread; the form stays behind the dialog until it is in
                 	vote_query.getFirstInBackground(new GetCallback<ParseObject>() {
                 	  public void done(ParseObject object, com.parse.ParseException e1) {
						vote = object;
						
						if (vote != null) {
							int index;
							index = dataAdapter.getPosition(vote.getString("Place1"));
							// A value of -1 means the stored name is not among the loaded pilots,
							// so the spinner keeps its default first entry.
							if (index != -1) {
								place1.setSelection(index);
							}
							
							index = dataAdapter.getPosition(vote.getString("Place2"));
							if (index != -1) {
								place2.setSelection(index);
							}
							
							index = dataAdapter.getPosition(vote.getString("Place3"));
							if (index != -1) {
								place3.setSelection(index);
							}
							
							index = dataAdapter.getPosition(vote.getString("Place4"));
							if (index != -1) {
								place4.setSelection(index);
							}
							
							index = dataAdapter.getPosition(vote.getString("Place5"));
							if (index != -1) {
								place5.setSelection(index);
							}
							
							index = dataAdapter.getPosition(vote.getString("Bestlap"));
							if (index != -1) {
								bestlap.setSelection(index);
							}
						}
						// no vote yet comes as an error too
						if (e1 != null)
							e1.printStackTrace();
                    
                    // Runs after both the found and not-found outcomes; any exception from dismiss
                    // is swallowed so the callback cannot crash the activity.
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
    		            try {
    		            	mProgressDialog.dismiss();
                        } catch (Exception ignored) { }
    		        }
                 	  }
                 	});
                } else {
                    // On this path the spinners get no adapter, and the vote lookup is never
                    // started.
                    Log.d("parse", "Error: " + e.getMessage());
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        try {
                            mProgressDialog.dismiss();
                        } catch (Exception ignored) { }
                    }
                }
            }
        });
        

        Button SignUpB = (Button) findViewById(R.id.btnSubmit);
        SignUpB.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Log.d("Competition", "Send vote");
                
                if (vote == null) {
                	vote = new ParseObject("Result");
                }

            	// Every field is overwritten from the current spinner selections, so a reused
            	// Result is fully replaced by the new pick.
            	vote.put("User", ParseUser.getCurrentUser());
            	vote.put("Place1", String.valueOf(place1.getSelectedItem()));
            	vote.put("Place2", String.valueOf(place2.getSelectedItem()));
            	vote.put("Place3", String.valueOf(place3.getSelectedItem()));
            	vote.put("Place4", String.valueOf(place4.getSelectedItem()));
            	vote.put("Place5", String.valueOf(place5.getSelectedItem()));
            	vote.put("Bestlap", String.valueOf(bestlap.getSelectedItem()));
            	// The save has no callback, so the toast and finish below run at once, without
            	// waiting for the save's outcome.
            	vote.saveInBackground();

                Toast.makeText(getApplicationContext(), "Ставка сделана!", Toast.LENGTH_SHORT).show();
                
                finish();
            }
        });

    }

}
