/*
 * Screen launched with a file URI in its intent. It shows the file's absolute path and two zoom
 * checkboxes. Its open button goes to a FileOpenerClickListener, which reads the file and checkbox
 * fields set here.
 */
package com.obnomex.pdftest;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.obnomex.resources.Ids;
import com.obnomex.resources.Layouts;

import java.io.File;

public class FileOpenerActivity extends Activity {

	File file;
	CheckBox portraitCheckBox, landscapeCheckBox;

	private TextView pathView;
	private Button openButton;
	


	/**
	 * Created when the field is initialised, before onCreate runs. It reads file and the
	 * checkboxes only on a click, by which time onCreate has set them.
	 */
	private View.OnClickListener clickListener = new FileOpenerClickListener(this);

	 @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
			Intent data = getIntent();
			// Without an intent or a data URI, no layout is set and every view field stays null.
			if (data!=null){
				Uri url = data.getData();
				if (url!=null){
					file = new File(url.getPath());
					
					setContentView(Layouts.activity_file_opener);
					
					pathView = (TextView) findViewById(Ids.file_path);
					pathView.setText(file.getAbsolutePath());
					
					openButton = (Button) findViewById(Ids.open_button);
					openButton.setOnClickListener(clickListener);
					
					landscapeCheckBox = (CheckBox) findViewById(Ids.landscape_zoom);
					portraitCheckBox = (CheckBox) findViewById(Ids.portrait_zoom);
				}
			}
	 }


}
