/*
 * Renders the standings, one Pilots per row, reusing row views through a view holder kept in each
 * row's tag. The mode passed at construction ("race", "qualification" or "practice") decides what
 * goes into the lap, pit and gap columns.
 */
package ru.f1n.trans;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import ru.f1n.R;

public class TranslationPilotsadapter extends ArrayAdapter<Pilots> {

  Context context;
  String mode;

  public TranslationPilotsadapter(String mode, Context context, int resourceId,
      List<Pilots> items) 
  {
    super(context, resourceId, items);
    this.context = context;
    this.mode = mode;
  }

  /*private view holder class*/
  private class ViewHolder {
    TextView position_list_pos;
	TextView position_list_pilot;
	TextView position_list_lap;
	TextView position_list_pit;
	TextView position_list_gap;
  }
  
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ViewHolder holder = null;
    Pilots rowItem = getItem(position);

    LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    
    if (convertView == null) {
      convertView = mInflater.inflate(R.layout.position_list, null);
      
      holder = new ViewHolder();
      
      holder.position_list_pos = (TextView) convertView.findViewById(R.id.position_list_pos);
	  holder.position_list_pilot = (TextView) convertView.findViewById(R.id.position_list_pilot);
	  holder.position_list_lap = (TextView) convertView.findViewById(R.id.position_list_lap);
      holder.position_list_pit = (TextView) convertView.findViewById(R.id.position_list_pit);
	  holder.position_list_gap = (TextView) convertView.findViewById(R.id.position_list_gap);
	  
      convertView.setTag(holder);
    } else
      holder = (ViewHolder) convertView.getTag();
    
    // place is zero-based, so slot 0 shows "1".
    holder.position_list_pos.setText(String.valueOf(rowItem.getplace() + 1));
	holder.position_list_pilot.setText(rowItem.getPilotName());
	
	// Status 1, 2 and 3 replace the last lap with fixed labels; 0 or any other value shows the
	// last lap.
	if (mode.equals("race")) {
		if (rowItem.st == 0) holder.position_list_lap.setText(rowItem.getlap());
		else
			if (rowItem.st == 1) holder.position_list_lap.setText("Cход");
			else
				if (rowItem.st == 2) holder.position_list_lap.setText("Стоп");
				else 
					if (rowItem.st == 3) holder.position_list_lap.setText("Пит-стоп");
					else holder.position_list_lap.setText(rowItem.getlap());
		
		// Pit is written only in race mode.
		holder.position_list_pit.setText("пит:" + rowItem.getpit());
		String gap = "";
		if (!rowItem.getgap().isEmpty()) gap = rowItem.getgap();
		String inter = "";
		if (!rowItem.getinter().isEmpty()) inter = rowItem.getinter();
		// Gap "1.2" and interval "0.4" show as "-1.2/+0.4"; empty values give "-/+".
		holder.position_list_gap.setText("-" + gap + "/+" + inter);
	}
	
	// Qualification and practice render the same way: best lap, then " +gap", or "-" when there is
	// no gap.
	if (mode.equals("qualification")) {
		holder.position_list_lap.setText(rowItem.getbest());
		if (rowItem.getgap().isEmpty()) holder.position_list_gap.setText("-");
		else
			holder.position_list_gap.setText(" +" + rowItem.getgap());
	}
	
	if (mode.equals("practice")) {
		holder.position_list_lap.setText(rowItem.getbest());
		if (rowItem.getgap().isEmpty()) holder.position_list_gap.setText("-");
		else
			holder.position_list_gap.setText(" +" + rowItem.getgap());
	}
	
   

    // With any other mode, the lap, pit and gap views are not written, so a recycled row keeps the
    // text from its previous use.
    return convertView;
  }
  @Override
  public void unregisterDataSetObserver (DataSetObserver observer) {
	    // Null observers are ignored instead of being passed to the superclass.
	    if (observer != null) {
	        super.unregisterDataSetObserver(observer);
	    }
	}
}
