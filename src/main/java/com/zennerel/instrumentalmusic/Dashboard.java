/*
 * Builds the home list from the activity_000_classes string array and opens the class at the row
 * tapped. Each entry's simple name picks a string resource named NAME_activity_title for its row
 * title, and the class names are kept so a tap can start the matching class.
 */
package com.zennerel.instrumentalmusic;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** Home screen: lists the audio screens by their titles and opens the one tapped. */
public class Dashboard extends ListActivity {

  private String[] classNames;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Kept in a field because onListItemClick maps a row position back to this array.
    classNames = getResources().getStringArray(R.array.activity_000_classes);
    String[] titles = new String[classNames.length];
    for (int i = 0; i < classNames.length; i++) {
      // The simple name is the text after the last dot: "x.y.Foo" gives "Foo". A name with no dot
      // stays whole, since lastIndexOf returns -1.
      String name = classNames[i].substring(classNames[i].lastIndexOf('.') + 1);
      // getIdentifier returns 0 when no such string exists, and getString then throws, so every
      // listed class needs its title string.
      titles[i] = getString(getResources().getIdentifier(name + "_activity_title", "string", getPackageName()));
    }
    setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
  }

  @Override
  protected void onListItemClick(ListView list, View view, int position, long id) {
    // Rows were added in array order, so the position indexes classNames directly.
    startActivity(new Intent().setClassName(this, classNames[position]));
  }
}
