/*
 * Shows a product help page in a WebView. The base address is chosen from the device's language
 * code, with separate paths for Catalan, Spanish, German and French and a default for every other
 * language. Query parameters chosen from the equipment type in UtilsNfcDataHolder are appended,
 * and the page loads with JavaScript enabled inside the view.
 */
package ixdatix.aerf.eu.aerfsetapp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.Locale;

public class FragmentHelp extends Fragment {
    private static final String TAG="TEST - FragmentHelp";

    private WebView mWebView;
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view=inflater.inflate(R.layout.fragment_help,container,false);
        container.removeAllViews();
        String web;
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        if (language.equals("ca")) {
            web = language + ".vendor.example/cataleg";
        } else if (language.equals("es")) {
            web = language + ".vendor.example/catalogo";
        } else if (language.equals("de")) {
            web = language + ".vendor.example/katalog";
        } else if (language.equals("fr")) {
            web = language + ".vendor.example/catalogue";
        } else {
            web = "vendor.example/catalog";
        }

        mWebView = view.findViewById(R.id.webViewHelp);
        String url;
        // POWER and POWER_VAR each get their own extra parameters; DUAL2H and any other type get
        // the same category-only parameters.
        if(UtilsNfcDataHolder.getEquip().equals(UtilsNfcDataHolder.POWER)){
            url ="http://"+web+"&cat=63&prod=88&p=power-gt";
        }else if(UtilsNfcDataHolder.getEquip().equals(UtilsNfcDataHolder.POWER_VAR)) {
            url = "http://"+web+"&cat=63&prod=89&p=power-var-gt";
        }else if(UtilsNfcDataHolder.getEquip().equals(UtilsNfcDataHolder.DUAL2H)) {
            url = "http://"+web+"&cat=63";
        }else {
            url = "http://"+web+"&cat=63";
        }

        mWebView.loadUrl(url);

        mWebView.getSettings().setJavaScriptEnabled(true);

        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // a browser app.
        mWebView.setWebViewClient(new WebViewClient());

        return view;
    }

}
