/*
 * Closes the registration wizard: its button opens LoginedMainActivity.
 */
package com.dalrotia.member.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.dalrotia.netfilter.R;

public class RegActivity_Step_5 extends RegActivity {

	private Button mRegisterOkButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_step_5);

		mRegisterOkButton = (Button) findViewById(R.id.RegisterOkButton);
		mRegisterOkButton.setOnClickListener(registerOkListener);
	}

	private final View.OnClickListener registerOkListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(RegActivity_Step_5.this,
					LoginedMainActivity.class);
			startActivity(intent);
			// Finishing takes this step off the back stack, so pressing back from the main screen
			// does not return to the wizard.
			RegActivity_Step_5.this.finish();
		}

	};
}
