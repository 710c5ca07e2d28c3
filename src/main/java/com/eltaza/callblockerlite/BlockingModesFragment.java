/*
 * Lets the user turn call blocking on or off and pick one of four blocking modes. Both choices are
 * saved to InternalStorage on every change and put in the saved-state bundle. The switch tells
 * CallBlockerLiteMainActivity to toggle the service. Mode picks go to the host through
 * OnBlockingModeChanged. onAttach must build the adapter before onCreateView attaches it to the
 * list. The view also loads a banner ad whose pause, resume and destroy follow the fragment's
 * lifecycle.
 */
package com.eltaza.callblockerlite;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.util.ArrayList;

public class BlockingModesFragment   extends Fragment{

    public interface OnBlockingModeChanged{
        void onBlockingModeChanged(BlockingMode mode);
    }

    private OnBlockingModeChanged listener;
    private BlockingModeAdapter adapter;
    /**
     * The storage keys and bundle keys share strings, but they live in different stores and do not
     * collide.
     */
    private final String storage_state_key = "state";
    private final String bundle_state_key = "state";
    private final String storage_blocking_mode_key = "blocking_mode";
    private final String bundle_blocking_mode_key = "blocking_mode";
    private BlockingMode mode = BlockingMode.BLOCK_BLACKLIST;
    private boolean state = true;
    private ArrayList<BlockingMode> modes;
    private AdView mAdView;


    public BlockingModesFragment(){
        // BLOCKING_OFF is left out because the on/off switch stands for it; these list positions
        // are the adapter's row indexes.
        modes = new ArrayList<>();
        modes.add(BlockingMode.BLOCK_BLACKLIST);
        modes.add(BlockingMode.BLOCK_NOT_IN_CONTACTS);
        modes.add(BlockingMode.BLOCK_ALL_BUT_WHITELIST);
        modes.add(BlockingMode.BLOCK_ALL);
    }



    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance survives configuration changes, so the fields keep their values
        // across rotation.
        setRetainInstance(true);
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Verify that the host activity implements the callback interface
        Activity a=(Activity) context;
        try {
            // Keep the host as listener for blocking mode changes
            listener = (OnBlockingModeChanged) a;
            // Initialize modes adapter
            adapter = new BlockingModeAdapter(getActivity(), modes);
        } catch (ClassCastException e) {
            // The context doesn't implement the interface, throw exception
            throw new ClassCastException(a.toString()
                    + " must implement OnBlockingModeChanged");
        }
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.blocking_modes_fragment, container, false);

        ListView lvBlockingMode = (ListView) rootView.findViewById(R.id.lvBlockingModes);


        lvBlockingMode.setAdapter(adapter);

        SwitchCompat toggleSwitch = (SwitchCompat) rootView.findViewById(R.id.switchOnOff);
        toggleSwitch.setEnabled(true);
        // The listener is attached before the setChecked calls below, so restoring a value that
        // differs from the switch's current state runs it, which toggles the service and saves.
        toggleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                ((CallBlockerLiteMainActivity)getActivity()).toggleServiceStatus(b);
                state = b;
                save();
            }
        });


        // A fresh start reads stored values; a recreated view takes them from the bundle written
        // in onSaveInstanceState.
        if(savedInstanceState == null) {
            try {
                load();
            } catch (Exception e) {
                // A failed load, such as when nothing has been stored yet, falls back to enabled
                // blocking in BLACKLIST mode and tells the host about it.
                toggleSwitch.setChecked(true);
                mode = BlockingMode.BLOCK_BLACKLIST;
                listener.onBlockingModeChanged(mode);
            }
        }
        else{
            // The flag is stored as an int, so 1 becomes true and 0 becomes false.
            state = savedInstanceState.getInt(bundle_state_key) > 0;
            mode = (BlockingMode) savedInstanceState.get(bundle_blocking_mode_key);
        }
        toggleSwitch.setChecked(state);

        // A mode not in the list, such as BLOCKING_OFF, gives -1, which matches no row, so no
        // radio button is checked.
        adapter.setSelected(getModeIndex(mode));

        lvBlockingMode.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap on the row that is already selected returns false, so nothing is saved and
                // the host is not notified.
                if(adapter.setSelected(position)) {
                    mode = adapter.getItem(position);
                    save();
                    listener.onBlockingModeChanged(mode);
                }
            }
        });

        // Look up the AdView as a resource and load a request. The retained fragment gets a new
        // view on rotation, so the previous ad view is destroyed first.
        if (mAdView != null) {
            mAdView.destroy();
        }
        mAdView = (AdView) rootView.findViewById(R.id.adView2);
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .addTestDevice("YOUR_TEST_DEVICE_ID")
                .build();
        mAdView.loadAd(adRequest);

        return rootView;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(bundle_state_key, state ? 1 : 0);
        outState.putSerializable(bundle_blocking_mode_key, mode);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mAdView != null) {
            mAdView.destroy();
            mAdView = null;
        }
    }

    @Override
    public void onPause() {
        // Relies on onCreateView having assigned mAdView before the fragment is paused.
        mAdView.pause();
        super.onPause();
    }


    @Override
    public void onResume() {
        super.onResume();
        mAdView.resume();
    }


    /**
     * Writes the enabled flag and the mode under their storage keys; failures are only printed.
     */
    private void save() {
        try {
            InternalStorage.writeObject(getContext(), storage_state_key, state);
            InternalStorage.writeObject(getContext(), storage_blocking_mode_key, mode);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * The (boolean) cast unboxes the stored object, so a missing or null value throws here, and
     * onCreateView then falls back to defaults.
     */
    private void load() throws Exception {
        try {
            state = (boolean) InternalStorage.readObject(getContext(), storage_state_key);
            mode = (BlockingMode) InternalStorage.readObject(getContext(), storage_blocking_mode_key);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }



    /**
     * Linear search by identity over the four listed modes; for example, BLOCK_ALL gives 3, and an
     * unlisted mode gives -1.
     */
    private int getModeIndex(BlockingMode mode){
        for(int i = 0; i < modes.size(); i++){
            if(mode == modes.get(i))
                return i;
        }
        return -1;
    }



    public BlockingMode getMode(){
        return mode;
    }


    public boolean isCallBlockerEnabled(){
        return state;
    }
}
