/*
 * A full-screen dialog built from a fixed layout, with a title, body text, an OK button, a cancel
 * button and an optional "never show again" checkbox. Each constructor ends at the theme-taking
 * one, which inflates the layout, looks up the views and sets fonts. Callers set the title,
 * content and listeners, then show it. isNeverShowAgainChecked is read inside click handlers to
 * get the checkbox state at click time.
 */
package com.brilevex.ui;

import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.brilevex.util.ui.FontManager;

import telsavan.res.R;

public class OkCancelDialog extends Dialog {
	
	private Context context;

	private Button cancelButton;
	private Button okButton;
	
	private CheckBox neverShowAgainBox;
	
	private TextView titleText;
	private TextView contentText;
			
	public boolean isNeverShowAgainChecked(){
		return neverShowAgainBox.isChecked();
	}
	
	public OkCancelDialog(Context context) {
		this(context, false, true);
	}
	
	public OkCancelDialog(Context context,boolean displayCheckBox, boolean isThemed) {
		this(context, displayCheckBox, android.R.style.Theme_NoTitleBar);
	}
	
	public OkCancelDialog(Context context,boolean displayCheckBox, int theme) {
		super(context, theme);
		
		// The layout must be set before the findViewById lookups below, or they return null and
		// the setVisibility calls throw.
		this.setContentView(R.layout.v3_dialog_okcancel_custom);
		
		this.context = context;
				
		this.cancelButton = (Button)findViewById(R.id.dialog_cancel_button);
		// The cancel button stays hidden until setCancelListener makes it visible, so a dialog
		// wired only with an OK listener shows a single button.
		this.cancelButton.setVisibility(View.GONE);
		this.okButton = (Button)findViewById(R.id.dialog_ok_button);
		this.neverShowAgainBox = (CheckBox)findViewById(R.id.dialog_checkbox_nevershowagain);
		this.titleText = (TextView)this.findViewById(R.id.dialog_title_text);
		this.contentText = (TextView)this.findViewById(R.id.dialog_content_text);
		
		// The checkbox is only hidden, not removed, so isNeverShowAgainChecked still works and
		// returns the box's unchecked state.
		if(!displayCheckBox){
			neverShowAgainBox.setVisibility(View.GONE);
		}
		
		this.applyTypefaces();
	}
	
	private void applyTypefaces() {
		this.cancelButton.setTypeface(FontManager.fontSetBThird);
		this.okButton.setTypeface(FontManager.fontSetBThird);
		this.titleText.setTypeface(FontManager.fontSetBThird);
		this.contentText.setTypeface(FontManager.fontSetBThird);
		this.neverShowAgainBox.setTypeface(FontManager.fontSetBFourth);
	}

	public void setCancelText(String cancelText) {
		this.cancelButton.setText(cancelText);
	}

	public void setOkListener(View.OnClickListener listener) {
		// If the layout yields no OK button, the dialog is dismissed instead of being left without
		// an accept action.
		if(okButton!=null)
			this.okButton.setOnClickListener(listener);
		else
			this.dismiss();
	}
	
	public void setCancelListener(View.OnClickListener listener){
		if(cancelButton!=null){
			cancelButton.setOnClickListener(listener);
			this.cancelButton.setVisibility(View.VISIBLE);
		}
	}
	
	public void setTitleRes(int titleRes){
		// The resource text is upper-cased first and then rendered through Html.fromHtml, so HTML
		// entities and tags in the string are interpreted.
		titleText.setText(Html.fromHtml(context.getString(titleRes).toUpperCase()));
	}

	public void setContentText(String content){
		contentText.setText(content);
	}

	public void setContentRes(int contentRes){
		contentText.setText(context.getString(contentRes));
	}
}
