/*
 * Collects a new driver's phone, password and name, checks them, and passes them as extras to
 * VerifyNoActivity, closing this screen. Nothing is sent to a server here.
 */
package com.raltavel.taxiapp.taxiappdriver;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.raltavel.taxiapp.taxiappdriver.util.StringUtil;

public class RegisterActivity extends BaseActivity {

    private final String TAG = RegisterActivity.class.getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_activity);


        Toolbar myToolbar = findViewById(R.id.my_toolbar);
        // The title is set to an empty string.
        myToolbar.setTitle("");
        myToolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(myToolbar);
    }


    /**
     * Checks phone, password and name in that order and shows only the first error found. A name
     * longer than 4 characters is rejected, so "ABCDE" fails and "ABCD" passes.
     */
    private boolean valid(){
        String mobile = getEditString(R.id.contact_no);
        String passwd =  getEditString(R.id.passwd);
        String driverName =  getEditString(R.id.driver_name);
        if(StringUtil.isEmpty(mobile)){
            displayAlert(R.string.input_error ,R.string.input_mobile_error).show();
            return false;
        }
        if(StringUtil.isEmpty(passwd)){
            displayAlert(R.string.input_error ,R.string.input_passwd_error).show();
            return false;
        }
        if(StringUtil.isEmpty(driverName)){
            displayAlert(R.string.input_error ,R.string.input_driver_name_error).show();
            return false;
        }else if(driverName.length()>4){
            displayAlert(R.string.input_error ,R.string.driver_name_max_length_error).show();
            return false;
        }
        return true;
    }

    public void confirmRegister(View v){
        if(valid())
        gotoVerifyCallNo();
    }

    /**
     * Re-reads the three fields, already checked by valid(), and passes them under fixed extra
     * keys. finish() removes this screen from the back stack.
     */
    private void gotoVerifyCallNo() {

        final String mobile = getEditString(R.id.contact_no);
        final String passwd =  getEditString(R.id.passwd);
        final String driverName = getEditString(R.id.driver_name);
        Intent intent = new Intent(RegisterActivity.this, VerifyNoActivity.class);
        intent.putExtra("mobile",mobile);
        intent.putExtra("passwd",passwd);
        intent.putExtra("driverName",driverName);
        startActivity(intent);
        finish();


    }
}
