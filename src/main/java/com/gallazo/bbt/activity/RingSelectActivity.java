/*
 * Shows the ring choices from R.array.rings as a single-choice list and returns the tapped one to
 * the calling screen, then closes.
 */
package com.gallazo.bbt.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.gallazo.bbt.R;

public class RingSelectActivity extends BaseActivity {
    private ListView mRingLv = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ring_select);

        // The array is final so the click listener can read the tapped ring's name by its
        // position.
        final String[] rings = getResources().getStringArray(R.array.rings);
        mRingLv = (ListView) findViewById(R.id.lv_ring);
        mRingLv.setAdapter(new ArrayAdapter(this,
                android.R.layout.simple_list_item_single_choice, rings));
        mRingLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The result carries the ring name as "name" and its array position as "index".
                // RESULT_OK with finish() delivers both to the caller.
                Intent intent = new Intent();
                intent.putExtra("name", rings[position]);
                intent.putExtra("index", position);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }
}
