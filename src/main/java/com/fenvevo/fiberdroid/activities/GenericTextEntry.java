package com.fenvevo.fiberdroid.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.fenvevo.fiberdroid.R;

/* This Activity lets the user edit a piece of text. When the user saves,
 * the text is sent back to the parent Activity in the result Intent.
 */
public class GenericTextEntry extends Activity implements View.OnClickListener
{

	private EditText TextBox;
	private Button SaveButton;
	private Button CancelButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
        setContentView(R.layout.generic_text_entry_layout);

        // Extract the size of the window from the Intent.
        Intent thisIntent = getIntent();
        // Missing extras default to 0. The window is resized only when both values are positive.
        int windowWidth = thisIntent.getIntExtra("Width", 0);
        int windowHeight = thisIntent.getIntExtra("Height", 0);
        if ((windowWidth > 0) && (windowHeight > 0))
        {
            getWindow().setLayout(windowWidth, windowHeight);
        }        
       
        // Set result CANCELED in case the user backs out
        setResult(Activity.RESULT_CANCELED);

        TextBox = (EditText)findViewById(R.id.GenericEditText_TextBox);
        SaveButton = (Button)findViewById(R.id.GenericEditText_Save);
        CancelButton = (Button)findViewById(R.id.GenericEditText_Cancel);
        
		// Setup the window title.
        final String titleText = thisIntent.getStringExtra("Title");
        setTitle(titleText);

        // Setup initial text
        final String initialText = thisIntent.getStringExtra("Initial Text");
        // A missing "Initial Text" extra gives null, which starts the box empty.
        TextBox.setText(initialText);
        
        // Setup editor lines
        final int lines = thisIntent.getIntExtra("Editor Lines", 1);
        // Defaults to 1 line when "Editor Lines" is absent.
        TextBox.setLines(lines);
        
        // Setup editor font size
        final int fontSize = thisIntent.getIntExtra("Editor Font Size", 20);
        // Defaults to 20 when absent. The int is passed as a float size in scaled pixels.
        TextBox.setTextSize(fontSize);
        
        // Setup the button callbacks
        SaveButton.setOnClickListener(this);
        CancelButton.setOnClickListener(this);
}

	@Override
	public void onClick(View v) 
	{
		if (v.equals(SaveButton))
		{
			Intent intent = new Intent();
			// Returns the edited text under "User Text". A cleared box returns an empty string.
			intent.putExtra("User Text", TextBox.getText().toString());			
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
		else if (v.equals(CancelButton))
		{
			// Cancel returns RESULT_CANCELED with no data.
			finish();
		}		
	}


}
