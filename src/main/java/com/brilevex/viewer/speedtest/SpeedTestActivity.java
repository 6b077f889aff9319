/*
 * Shows a speed test result passed in by intent and lets the user share it as an image plus text.
 * onCreate fills the results view. When the result has a location but no name, onCreate starts a
 * geocoding service whose AddressReceiver writes the name back, redraws the view and only then
 * attaches the share listener; otherwise the listener is attached at once. Sharing runs through a
 * storage-permission check in onClick and onRequestPermissionsResult, both ending in shareResult.
 * shareResult renders the results view to a bitmap, stores it in the media store and sends it with
 * a formatted subject and body.
 */
package com.brilevex.viewer.speedtest;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.databinding.DataBindingUtil;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.view.View;
import android.widget.Toast;

import com.brilevex.sdk.ScanResults;
import com.brilevex.viewer.R;
import com.brilevex.viewer.Brilevex;
import com.brilevex.viewer.databinding.SpeedTestActivityBinding;
import com.brilevex.viewer.util.AppPreferences;
import com.brilevex.viewer.util.GeocoderService;

import java.io.ByteArrayOutputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class SpeedTestActivity extends AppCompatActivity implements View.OnClickListener, Brilevex.ScanCallback
{
    private SpeedTestResults results;
    private SpeedTestActivityBinding binding;

    @Override
    protected void attachBaseContext(Context newBase)
    {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        binding = DataBindingUtil.setContentView(this, R.layout.activity_speed_test);

        // The extra is dereferenced below without a null check, so the activity must be started
        // with a SpeedTestResults under this key.
        results = getIntent().getParcelableExtra("com.brilevex.viewer.SpeedTest.Results");

        binding.resultsView.showResults(results);

        Brilevex sdk = (Brilevex)getApplication();
        sdk.requestScanResults(this, false);

        // Sharing waits for a geocoded name so the shared text can include the place; if the
        // location is missing or already named, there is nothing to wait for.
        if (!results.isLocationMissing() && !results.hasLocationName())
        {
            Intent geocode = new Intent(this, GeocoderService.class);
            geocode.putExtra("com.brilevex.viewer.Geocoder.AddressType", 0);
            geocode.putExtra("com.brilevex.viewer.Geocoder.Location", results.getLocation());
            // The Handler is created on the main thread here, so onReceiveResult runs on it and
            // may update views.
            geocode.putExtra("com.brilevex.viewer.Geocoder.Receiver", new AddressReceiver(new Handler()));
            startService(geocode);
        }
        else
            binding.shareButton.setOnClickListener(this);
    }

    @Override
    public void onScanResults(ScanResults scanResults) {}

    @Override
    public void onScanFailed() {}

    @Override
    public void onClick(View view)
    {
        if (view.getId() == R.id.speed_test_share)
        {
            if (com.brilevex.viewer.util.DisplayUtils.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                shareResult();
            else
            {
                // The stored flag separates the first ask from later ones. On later asks the
                // rationale check is true only while the user can still be prompted, so otherwise
                // a toast is shown instead of a request that would show no dialog.
                if (AppPreferences.wasStoragePermissionRequested(this))
                {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                        ActivityCompat.requestPermissions(this,
                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 6497);
                    else
                        Toast.makeText(this, R.string.speed_test_permission_toast, Toast.LENGTH_SHORT).show();
                }
                else
                {
                    ActivityCompat.requestPermissions(this,
                            new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 6497);
                    // The flag is recorded after the first request, whatever the user answers.
                    AppPreferences.setStoragePermissionRequested(this);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        if (requestCode == 6497)
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                shareResult();
    }

    private class AddressReceiver extends ResultReceiver
    {
        private SpeedTestActivity activity;

        AddressReceiver(Handler handler)
        {
            super(handler);
            activity = SpeedTestActivity.this;
        }
        
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData)
        {
            // Only result code 1 stores the name and enables sharing; any other code leaves the
            // share button without a listener.
            if (resultCode == 1)
            {
                String address = resultData.getString("com.brilevex.viewer.Geocoder.Result");
                activity.results.setLocationName(resultData.getString("com.brilevex.viewer.Geocoder.Result"));
                activity.binding.resultsView.showResults(activity.results);
                activity.binding.shareButton.setOnClickListener(activity);
            }
        }
    }

    private void shareResult()
    {
        final int DESIRED_IMAGE_WIDTH = 640;
        final int DESIRED_IMAGE_HEIGHT = 640;
        String fileName = "SpeedTest-" + System.currentTimeMillis();


        View rootView = binding.resultsView;

        // The measured width is used for both sides, giving a square capture; for example, a
        // 1080-pixel-wide view becomes a 1080×1080 bitmap, which is then scaled to 640×640.
        Bitmap bitmap = Bitmap.createBitmap(rootView.getMeasuredWidth(),
                rootView.getMeasuredWidth(), Bitmap.Config.ARGB_8888);

        Canvas bitmapCanvas = new Canvas(bitmap);
        rootView.draw(bitmapCanvas);

        bitmap = Bitmap.createScaledBitmap(bitmap, DESIRED_IMAGE_WIDTH, DESIRED_IMAGE_HEIGHT, true);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
        // insertImage returns a content URI string, or null if storing fails; that string is
        // parsed into EXTRA_STREAM below.
        String imagePath  = MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, fileName, null);

        if (imagePath == null)
            Toast.makeText(this, R.string.speed_test_share_error, Toast.LENGTH_LONG).show();
        else
        {
            // Only WIFI and LTE get a label; CELL and OTHER leave it empty.
            String networkType = "";
            if(results.getNetworkType() == NetworkType.WIFI)
                networkType = "Wi-Fi";
            else if(results.getNetworkType() == NetworkType.LTE)
                networkType = "LTE";

            String locationName = results.getLocationNameOrUnknown(null);

            String subject;
            String extra;
            // A null or empty name picks the no-location subject and body templates, which take no
            // location argument.
            if (locationName == null || locationName.isEmpty())
            {
                subject = getString(R.string.speed_test_share_subject_no_location);
                extra = getString(R.string.speed_test_share_content_no_location, results.getNetworkName(),
                    networkType, formatDownloadSpeed() , formatUploadSpeed());
            }
            else
            {
                subject = getString(R.string.speed_test_share_subject, locationName);
                extra = getString(R.string.speed_test_share_content, locationName, results.getNetworkName(),
                    networkType, formatDownloadSpeed(), formatUploadSpeed());
            }

            // Clean up the empty parentheses
            if (extra.contains(" ()"))
            {
                // Splitting on the literal " ()" and joining the pieces with nothing removes every
                // occurrence; for example, "Home () down 12" becomes "Home down 12".
                String[] pieces = extra.split(" \\(\\)");
                StringBuilder builder = new StringBuilder();
                for (String piece : pieces)
                    builder.append(piece);
                extra = builder.toString();
            }

            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            // The wildcard type lets apps that accept text, images or both appear in the chooser.
            shareIntent.setType("*/*");
            shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, extra);
            shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse(imagePath));

            startActivity(Intent.createChooser(shareIntent, "Share with..."));
        }
    }

    private String formatDownloadSpeed()
    {
        // Uses the device locale with at most two decimals, so 12.3456 prints as "12.35" in
        // English and "12,35" in German; grouping separators follow the locale too.
        DecimalFormat decimalFormat = (DecimalFormat)NumberFormat.getNumberInstance(Locale.getDefault());
        decimalFormat.setMaximumFractionDigits(2);

        return decimalFormat.format(results.getDownloadSpeed());
    }

    private String formatUploadSpeed()
    {
        // Same formatting as the download speed, applied to the upload value.
        DecimalFormat decimalFormat = (DecimalFormat)NumberFormat.getNumberInstance(Locale.getDefault());
        decimalFormat.setMaximumFractionDigits(2);

        return decimalFormat.format(results.getUploadSpeed());
    }
}
