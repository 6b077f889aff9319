package com.brilevex.sdk;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.Toast;

import com.brilevex.sdk.exceptions.BrilevexException;

import java.util.ArrayList;
import java.util.List;

public class Admin extends AppCompatActivity
      implements BrilevexSDK.BrilevexInitListener,
                 BrilevexSDK.ScanListenerAlias, LogForwarder.LogListener{
   BrilevexSDK sdk;
   String configId;
   EditText configText;
   private Button showConfigButton;
   Button scanButton;

   private List<String> logMessages = new ArrayList<>();

   private Button uploadButton;
   ArrayAdapter<String> logAdapter;
   ListView logListView;
   private TabHost tabHost;
   private LogForwarder logForwarder;

   @Override
   protected void onCreate(Bundle savedInstanceState){
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_admin);

      logForwarder = new LogForwarder(this);
      timber.log.Timber.plant(logForwarder);

      tabHost = (TabHost) findViewById(R.id.tabHost);
      tabHost.setup();

      TabHost.TabSpec spec = tabHost.newTabSpec("logTab");
      spec.setContent(R.id.logTab);
      spec.setIndicator("Logs");
      tabHost.addTab(spec);

      spec = tabHost.newTabSpec("configTab");
      spec.setContent(R.id.configTab);
      spec.setIndicator("Config");
      tabHost.addTab(spec);

      showConfigButton = (Button)findViewById(R.id.showConfigBtn);
      showConfigButton.setEnabled(false);
      showConfigButton.setOnClickListener(v -> showConfig());

      Button changeConfigBtn = findViewById(R.id.changeConfigBtn);
      changeConfigBtn.setOnClickListener(v -> showConfigIdDialog());

      Button changeConfigServerButton = findViewById(R.id.changeConfigServerBtn);
      changeConfigServerButton.setOnClickListener(v -> showConfigUrlDialog());

      configText = (EditText) findViewById(R.id.configText);
      configText.setKeyListener(null);
      configText.setFocusable(false);
      configText.setCursorVisible(false);
      scanButton = (Button)findViewById(R.id.scanButton);
      uploadButton = (Button)findViewById(R.id.uploadButton);

      scanButton.setOnClickListener(v -> startScan());
      uploadButton.setOnClickListener(v -> upload());

      logListView = (ListView) findViewById(R.id.logListView);
      logAdapter = new ArrayAdapter<>(getApplicationContext(), R.layout.simple_list_item, logMessages);

      logListView.setAdapter(logAdapter);

      Button startServiceBtn = (Button)findViewById(R.id.startService);
      Button stopServiceButton = (Button)findViewById(R.id.stopService);

      startServiceBtn.setOnClickListener(v -> startService());
      stopServiceButton.setOnClickListener(v -> stopService());

      Intent intent = getIntent();
      if(intent != null && Intent.ACTION_VIEW.equals(intent.getAction())){
         Uri data = intent.getData();
         if(data != null) {
            String path = data.getPath();
            String[] pathSegments = path.split("/");
            if(pathSegments.length > 0){
               // the last path segment is the config ID to load
               configId = pathSegments[pathSegments.length - 1];
            }
         }
      }

      tabHost.setVisibility(View.INVISIBLE);
   }

   private void showConfigIdDialog(){
      EditText text = new EditText(this);
      text.setInputType(InputType.TYPE_CLASS_TEXT);
      new AlertDialog.Builder(this).setTitle("Set configID:").setMessage("Enter the config ID:").setView(text)
            .setPositiveButton("Submit", (dialog, which) -> applyConfigId(text)).show();
   }

   private void applyConfigId(EditText text){
      configId = text.getText().toString();
      initSdk();
   }

   private void showConfigUrlDialog(){
      EditText text = new EditText(this);
      text.setInputType(InputType.TYPE_CLASS_TEXT);
      new AlertDialog.Builder(this).setTitle("Set Config URL").setMessage("Enter the new Config URL:").setView(text)
            .setPositiveButton("Submit", (dialog, which) -> applyConfigUrl(text)).show();
   }

   private void applyConfigUrl(EditText text){
      String url = text.getText().toString();
      sdk.getSettingsObservable().subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new io.reactivex.observers.DisposableSingleObserver() {
         @Override
         public final void onSuccess(Object value) {
            SdkConfig config = (SdkConfig) value;
            config.getSettings().setConfigUrl(url);
            config.getSettings().save();
            // reload the SDK with the config ID that belongs to the new URL
            configId = config.getSettings().getConfigId();
            initSdk();
         }

         @Override
         public final void onError(Throwable error) {
            Toast.makeText(getApplicationContext(), "Could not save the new Config URL.", Toast.LENGTH_SHORT).show();
         }
      });
   }

   private void startScan(){
      scanButton.setEnabled(false);
      sdk.scan();
   }

   private void upload(){
      sdk.upload(null);
   }

   private void startService(){
      if(sdk != null) {
         sdk.startFGService();
      }
   }

   private void stopService(){
      if(sdk != null) {
         sdk.stopFGService();
      }
   }

   private void showConfig(){
      sdk.getSettingsObservable().subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new AdminConfigObserver(this));
   }

   @Override
   protected void onStart() {
      super.onStart();

      initSdk();
   }

   @Override
   protected void onPause(){
      super.onPause();

      if(sdk != null) {
         sdk.unregisterScanListener();

      }
   }

   @Override
   protected void onDestroy(){
      if(logForwarder != null) {
         timber.log.Timber.uproot(logForwarder);
         logForwarder = null;
      }
      super.onDestroy();
   }

   final void initSdk(){
      try {
         sdk = BrilevexSDK.getInstance(this);

         if(configId != null && !configId.isEmpty()){
            Toast.makeText(getApplicationContext(), "Retrieving new Config: " + configId, Toast.LENGTH_SHORT).show();
            sdk.initWithListener(this, configId, true);
         }
         else {
            sdk.init(this);
         }
      }
      catch(BrilevexException sze){

      }
   }

   @Override
   public void onSDKReady(String brilevexId, int appMode, String reason) {
      completeConfigUpdate(true);

      showConfigButton.setEnabled(true);
      sdk.registerScanListener(this);
      scanButton.setEnabled(true);
      uploadButton.setEnabled(true);
      if(appMode == BrilevexSDK.AppMode.ADMIN.getValue()){
         tabHost.setVisibility(View.VISIBLE);
         showConfigButton.setEnabled(true);
         sdk.registerScanListener(this);

         scanButton.setEnabled(true);
         uploadButton.setEnabled(true);
      }
      else {
         finish();
      }


   }

   @Override
   public void onSDKError(Throwable error) {
      completeConfigUpdate(false);
   }

   public void completeConfigUpdate(boolean success){
      String message = success ? "New config update successful." : "New config failed.";
      if(configId != null && !configId.isEmpty()) {
         configId = null;
         Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
         this.finish();
      }
   }

   @Override
   public void onLogMessage(String level, String message) {
      Handler mainHandler = new Handler(getMainLooper());
      mainHandler.post(() -> addLogMessage(message));
   }

   private void addLogMessage(String message){
      // keep the log list bounded by dropping the oldest entry
      if(logAdapter.getCount() > 150){
         logAdapter.remove(logAdapter.getItem(0));
      }
      logAdapter.add(message);
      logAdapter.notifyDataSetChanged();
      logListView.setSelection(logAdapter.getCount() - 1);
   }

   public void onScanComplete(ScanData scanData){
      scanButton.setEnabled(true);
   }

   @Override
   public void onScanComplete(ScanResults results) {
      scanButton.setEnabled(true);
   }

   @Override
   public void onScanError(Throwable error) {
      scanButton.setEnabled(true);
   }
}
