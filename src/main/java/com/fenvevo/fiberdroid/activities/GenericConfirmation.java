package com.fenvevo.fiberdroid.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fenvevo.fiberdroid.R;

/* This Activity shows a message with Confirm and Cancel buttons. The result
 * is RESULT_OK when the user confirms and RESULT_CANCELED otherwise.
 */
public class GenericConfirmation extends Activity implements View.OnClickListener
{

	private TextView MessageText;
	private Button ConfirmButton;
	private Button CancelButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
        setContentView(R.layout.generic_confirmation);

        // Extract the Title, Size of the window, and the Message attributes from the Intent.
        Intent thisIntent = getIntent();
        // Missing extras default to 0. The window is resized only when both values are positive,
        // for example 600 by 340.
        int windowWidth = thisIntent.getIntExtra("Width", 0);
        int windowHeight = thisIntent.getIntExtra("Height", 0);
        if ((windowWidth > 0) && (windowHeight > 0))
        {
            getWindow().setLayout(windowWidth, windowHeight);
        }        
       
        // Set result CANCELED in case the user backs out
        setResult(Activity.RESULT_CANCELED);

        MessageText = (TextView)findViewById(R.id.GenericConfirmation_Message);
        ConfirmButton = (Button)findViewById(R.id.GenericConfirmation_ConfirmButton);
        CancelButton = (Button)findViewById(R.id.GenericConfirmation_CancelButton);
        
		// Setup the window title.
        final String titleText = thisIntent.getStringExtra("Title");
        // A missing "Title" extra gives a null title.
        setTitle(titleText);

        // Setup the window message.
        final String message = thisIntent.getStringExtra("Message");
        MessageText.setText(message);

        // Setup the button callbacks
        ConfirmButton.setOnClickListener(this);
        CancelButton.setOnClickListener(this);
}

	@Override
	public void onClick(View v) 
	{
		// Confirm sets RESULT_OK. Cancel finishes with the RESULT_CANCELED already set in
		// onCreate.
		if (v.equals(ConfirmButton))
		{
			setResult(Activity.RESULT_OK);
			finish();
		}
		else if (v.equals(CancelButton))
		{
			finish();
		}		
	}


}
