package com.fenvevo.fiberdroid.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fenvevo.fiberdroid.R;

/**
 * Shows the "Title" and "Message" extras with one button. Pressing it returns RESULT_OK, while
 * backing out leaves RESULT_CANCELED.
 */
public class GenericMessage extends Activity implements View.OnClickListener
{

	private TextView MessageText;
	private Button TheButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
        setContentView(R.layout.generic_message);

        // Extract the size of the window from the Intent.
        Intent thisIntent = getIntent();
        // Missing extras default to 0. The window is resized only when both values are positive,
        // for example 600 by 340.
        int windowWidth = thisIntent.getIntExtra("Width", 0);
        int windowHeight = thisIntent.getIntExtra("Height", 0);
        if ((windowWidth > 0) && (windowHeight > 0))
        {
            getWindow().setLayout(windowWidth, windowHeight);
        }        
       
        // Set result CANCELED in case the user backs out, then find the views.
        setResult(Activity.RESULT_CANCELED);
        MessageText = (TextView)findViewById(R.id.GenericMessage_Message);
        TheButton = (Button)findViewById(R.id.GenericMessage_Button);
        
		// Setup the window title.
        final String titleText = thisIntent.getStringExtra("Title");
        setTitle(titleText);

        // Setup the window message.
        final String message = thisIntent.getStringExtra("Message");
        MessageText.setText(message);

        // Setup the button callback
        TheButton.setOnClickListener(this);
}

	@Override
	public void onClick(View v) 
	{
		// Only the button sets RESULT_OK.
		if (v.equals(TheButton))
		{
			setResult(Activity.RESULT_OK);
			finish();
		}
	}


}
