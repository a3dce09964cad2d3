/*
 * Shows the repeat options from R.array.event_repeat as a single-choice list and returns the
 * tapped option to the calling screen, then closes.
 */
package com.gallazo.bbt.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.gallazo.bbt.R;

public class RepeatSelectActivity extends BaseActivity {

    private ListView mRepeatLv = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_repeat_select);

        // The array is final so the click listener can look up the tapped option's text by its
        // position.
        final String[] repeat = getResources().getStringArray(R.array.event_repeat);
        mRepeatLv = (ListView) findViewById(R.id.lv_repeat);
        mRepeatLv.setAdapter(new ArrayAdapter(this,
                android.R.layout.simple_list_item_single_choice, repeat));
        mRepeatLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The result carries the option text as "name" and its position in the array as
                // "index". RESULT_OK with finish() hands both back to the caller.
                Intent intent = new Intent();
                intent.putExtra("name", repeat[position]);
                intent.putExtra("index", position);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

}
