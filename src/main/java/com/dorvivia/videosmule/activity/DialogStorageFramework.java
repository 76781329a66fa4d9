/*
 * Shows a title-less dialog with a continue button and a "don't show" check box. Ticking the box
 * writes the opposite value to the "tutorial" flag in the private "configure" preferences.
 * Pressing continue closes the dialog and then calls back the hosting activity, which is captured
 * as the listener when the fragment is attached.
 */
package com.dorvivia.videosmule.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;

import com.dorvivia.videosmule.R;

public class DialogStorageFramework extends DialogFragment {
    /**
     * Host activity captured in onAttach; it is set only when that activity implements the
     * callback interface.
     */
    private onButtonContinueListener listener;

    public DialogStorageFramework() {}

    @Override
    public Dialog onCreateDialog(Bundle savedStateInstance) {    
        Dialog dialog=super.onCreateDialog(savedStateInstance);
        // The no-title feature has to be requested before any content is put on the window, which
        // is why it is done here before onCreateView supplies the layout.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }
  
    public interface onButtonContinueListener {
        public void onButtonContinue();
    }
  
    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState){
        View rootView = inflater.inflate(R.layout.storageframework,container);
        Button buttonContinue=(Button)rootView.findViewById(R.id.buttonContinue);
        final CheckBox dontshow = (CheckBox)rootView.findViewById(R.id.dontshow);
        // menyimpan nilai dari user
        dontshow.setOnClickListener(new View.OnClickListener() {          
           @Override
          public void onClick(View v) {
              //save whether the tutorial is shown again
              SharedPreferences sharedPref = getActivity().getSharedPreferences("configure",getActivity().MODE_PRIVATE);
              SharedPreferences.Editor editor = sharedPref.edit();
              // Checked saves false and unchecked saves true; apply writes the change in the
              // background without blocking the click.
              if(dontshow.isChecked()) {
                 editor.putBoolean("tutorial",false);
              } else {
                 editor.putBoolean("tutorial",true);
              }
              editor.apply();
           }
        });
        buttonContinue.setOnClickListener(new View.OnClickListener() {           
           @Override
           public void onClick(View v) {
             // The dialog closes first, and only then is the host told to continue.
             DialogStorageFramework.this.dismiss();
             listener.onButtonContinue();
           }
        });
        return rootView;   
    }
  
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
          // A cast failure is swallowed, leaving listener unset for a host that does not implement
          // the interface.
          listener = (onButtonContinueListener) activity;
        } catch (ClassCastException e) {
        }
    }
}
