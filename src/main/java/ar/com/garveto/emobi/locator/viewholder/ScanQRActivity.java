/*
 * Reads a QR code with the camera. When the text is an invite link carrying a six-character code,
 * it saves the whole text in LocatorDataStore under "SeLeyoQR". The scanner view fills the screen,
 * the camera runs between onResume and onPause, and this activity receives decoded results. The
 * first result ends the screen whether it is valid or not.
 */
package ar.com.garveto.emobi.locator.viewholder;

import android.Manifest;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import ar.com.garveto.emobi.locator.R;
import ar.com.garveto.emobi.locator.models.LocatorDataStore;

import com.google.zxing.Result;

import es.dmoral.toasty.Toasty;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class ScanQRActivity extends AppCompatActivity implements ZXingScannerView.ResultHandler {

    private ZXingScannerView scanner;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        this.scanner = new ZXingScannerView(this);
        setContentView(this.scanner);
        // CAMERA is granted at run time; once answered, onResume starts the camera again.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 500);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stopping here releases the camera whenever the screen leaves the front.
        scanner.stopCamera();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The result handler is set again on each resume, before the camera starts.
        scanner.setResultHandler(this);
        scanner.startCamera();
    }

    @Override
    public void handleResult(Result result) {
        Log.v("ScanQRCodeActivity", result.getText());
        Log.v("ScanQRCodeActivity", result.getBarcodeFormat().toString());


        String codigoCompleto = result.getText();
        if ((codigoCompleto.contains("invite.example")) && (codigoCompleto.contains("="))) {
            String codigoScaneado = codigoCompleto.split("=")[1];// consigo el codigo
            if (codigoScaneado.length() == 6) {
                Log.d("ScanQRCodeActivity", "SCANQR OK code:" + codigoScaneado + " len" + codigoScaneado.length());
                LocatorDataStore locatorDataStore = new LocatorDataStore();
                locatorDataStore.escribirComun(this.getApplicationContext(), "SeLeyoQR", codigoCompleto);
                Toasty.success(getApplicationContext(),
                        getString(R.string.un_momento_por_favor), Toast.LENGTH_LONG, true).show();
            } else {
                Log.d("ScanQRCodeActivity", "SCANQR NO OK 1 code:" + codigoScaneado + " len" + codigoScaneado.length());
                Toasty.error(getApplicationContext(),
                        getString(R.string.codigo_invalido), Toast.LENGTH_LONG, true).show();
                Toasty.error(getApplicationContext(),
                        getString(R.string.codigo_invalido), Toast.LENGTH_LONG, true).show();
                Toasty.error(getApplicationContext(),
                        getString(R.string.codigo_invalido), Toast.LENGTH_LONG, true).show();
                Toasty.error(getApplicationContext(),
                        getString(R.string.codigo_invalido), Toast.LENGTH_LONG, true).show();

            }
        } else {
            Log.d("ScanQRCodeActivity", "SCANQR NO OK 2 code:" + codigoCompleto);
            Toasty.error(getApplicationContext(),
                    getString(R.string.codigo_invalido), Toast.LENGTH_LONG, true).show();
            Toasty.error(getApplicationContext(),
                    getString(R.string.codigo_invalido), Toast.LENGTH_LONG, true).show();
            Toasty.error(getApplicationContext(),
                    getString(R.string.codigo_invalido), Toast.LENGTH_LONG, true).show();
            Toasty.error(getApplicationContext(),
                    getString(R.string.codigo_invalido), Toast.LENGTH_LONG, true).show();

        }

        // Reached on every path, so the camera is stopped and the screen is closed after a single
        // scan.
        this.scanner.stopCamera();
        finish();
    }
}
