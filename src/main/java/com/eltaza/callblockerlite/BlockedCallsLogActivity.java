/*
 * Screen that lists logged blocked calls, newest first, with a button that wipes the log. It loads
 * the stored log through BlockedCallsManager and hands the manager's own list to
 * BlockedCallsAdapter. Clearing goes through the same manager, then the list and the empty-log
 * placeholder are refreshed.
 */
package com.eltaza.callblockerlite;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

public class BlockedCallsLogActivity extends AppCompatActivity {

    BlockedCallsAdapter adapter;
    BlockedCallsManager blockedCallsManager;
    private TextView noResults;
    private View emptyLogArea;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.blocked_calls_log);

        // Setup toolbar.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitleTextAppearance(this, R.style.ToolBarTextAppearance);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        noResults = (TextView) findViewById(R.id.textViewNoResults);

        blockedCallsManager = new BlockedCallsManager(this);
        // A failed load is only printed, and the screen goes on with whatever list the manager
        // holds at that point.
        try {
            blockedCallsManager.load();
        } catch (Exception e) {
            e.printStackTrace();
        }

        ListView lvBlockedCalls = (ListView) findViewById(R.id.lvBlockedCalls);

        // get() returns the manager's list object itself, so the reverse below reorders the
        // manager's list in place.
        ArrayList<BlockedCall> blockedCalls = blockedCallsManager.get();

        // Show the most recent calls first.
        Collections.reverse(blockedCalls);

        // ArrayAdapter keeps the list reference it is given, so emptying that same list later is
        // enough for notifyDataSetChanged to show an empty view.
        adapter = new BlockedCallsAdapter(this, blockedCalls);
        lvBlockedCalls.setAdapter(adapter);

        Button buttonClear = (Button) findViewById(R.id.buttonClear);

        // Clearing the state list animator removes the default press elevation animation, which
        // exists only on Lollipop and later.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            buttonClear.setStateListAnimator(null);

        buttonClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                  // clear() empties the list in place and saves it; the new-call counter is left
                  // unchanged.
                  blockedCallsManager.clear();
                  adapter.blockedCalls = blockedCallsManager.get();
                  adapter.notifyDataSetChanged();
                  refreshEmptyLogArea();
            }
        });

        emptyLogArea = findViewById(R.id.emptylogarea);
        // Must run after emptyLogArea is assigned, or the method would dereference null.
        refreshEmptyLogArea();

    }


    /**
     * Shows the placeholder when the log is missing or has no entries. INVISIBLE keeps its layout
     * space when there are calls.
     */
    private void refreshEmptyLogArea(){
        if(blockedCallsManager.get() == null || blockedCallsManager.get().size() == 0) {
            emptyLogArea.setVisibility(View.VISIBLE);
        }
        else{
            emptyLogArea.setVisibility(View.INVISIBLE);
        }
    }

}
