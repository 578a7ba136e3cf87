/*
 * Holds provisioning results, with defaults for every value: the login outcome and license, global
 * network and media flags, a list of accounts with rule lists, and enabled and disabled codec
 * lists for wifi and cell. The fields are package-private, so code in this package can set them
 * directly. The getters hand out the held objects themselves, so changes made through them alter
 * this instance.
 */
package com.lanvino.voip.util;

import java.util.ArrayList;

public class ProvisioningData
{
    /**
     * Inner non-static classes: each instance needs an enclosing ProvisioningData, so code outside
     * creates one through an instance, for example data.new CodecList().
     */
    class CodecList
    {
        ArrayList<String> enabledCodecs;
        ArrayList<String> disabledCodecs;
        
        /**
         * Both lists start empty, never null.
         */
        CodecList()
        {
            enabledCodecs = new ArrayList<String>();            
            disabledCodecs = new ArrayList<String>();
        }
    }

    
    class LoginResponse
    {
        Boolean success;
        String licenseKey;
        String errorText;
        int maximumSubscribers;
        String refreshTimeValue;
        String refreshUrl;
        Boolean logoutOnRefreshFailure;
        
        LoginResponse()
        {
            // Defaults to false, so freshly built data reports an unsuccessful login.
            success = false;    //NOTE: default to false!
            licenseKey = new String("");
            errorText = new String("");
            maximumSubscribers = 7;
            // Kept as text with the default "28800", so any numeric use needs parsing.
            refreshTimeValue = new String("28800");
            refreshUrl = new String("");
            logoutOnRefreshFailure = true;
        }
    }
    
    class CoreData
    {
        Boolean useIce;
        Boolean useStun;
        Boolean useIce3G;
        Boolean useStun3G;
        String stunServer;
        Boolean useDns;
        Boolean useVad;
        Boolean useQos;
        Boolean useNrIn;
        Boolean enablePRACK;
        Boolean enableRPort;
        
        /**
         * Every boxed Boolean is given a value here, so none is null unless something later
         * assigns null.
         */
        CoreData()
        {
            useIce = false;
            useStun = true;
            useIce3G = false;
            useStun3G = false;
            stunServer = new String("");
            useDns = true;
            useVad = false;
            useQos = false;
            useNrIn = true;
            enablePRACK = true;
            enableRPort = true;
        }

    }
    
    class ProvAccountData
    {
        String accountName;
        String display;
        String username;   
        String password;
        String domain;
        Boolean enabled;
        Boolean incomingCalls;
        String outboundProxy;
        String authName;
        String vmNumber;
        int regRefresh;
        int keepAliveWifiInterval;
        int keepAliveCellInterval;
        Boolean globalIp;
        Boolean globalIp3G;
        Boolean singleRegister;
        Boolean telUri;
        int requiredSrtp;
        int sipTransport;
        int dtmfMethod;
        
        /**
         * One rule made of four text fields, all empty by default; it is inner to ProvAccountData,
         * so each rule needs an enclosing account.
         */
        class RuleList
        {
            String name;
            String match;
            String remove;
            String add;
            
            RuleList()
            {
                name = new String("");
                match = new String("");
                remove = new String("");
                add = new String("");
            }
        }
         
        ArrayList<RuleList> rules;
        
        ProvAccountData()
        {
            accountName = new String("");
            display = new String("");
            username = new String("");   
            password = new String("");
            domain = new String("");
            enabled = true;
            incomingCalls = true;
            outboundProxy = new String("");
            authName = new String("");
            vmNumber = new String("");
            regRefresh = 900;
            keepAliveWifiInterval = 30;
            keepAliveCellInterval = 9;
            globalIp = true;
            globalIp3G = false;
            singleRegister = false;
            telUri = false;
            requiredSrtp = 0;
            sipTransport = 0;
            dtmfMethod = 0;

            // Starts empty for each account; rules belong to the account that holds them.
            rules = new ArrayList<RuleList>();

        }

    }
    
    private LoginResponse loginResponse;
    private CoreData coreData;
    private ArrayList<ProvAccountData> accounts;
    private CodecList wifiCodecs;
    private CodecList cellCodecs;
    
    /**
     * Each part is created once here and no method in this class reassigns it, so the getters
     * return the same objects on every call.
     */
    public ProvisioningData()
    {
        loginResponse = new LoginResponse();
        coreData = new CoreData();
        accounts = new ArrayList<ProvAccountData>();
        wifiCodecs = new CodecList();
        cellCodecs = new CodecList();
    }
    
    public LoginResponse getLoginResponse() 
    {
        return loginResponse;
    }
    public CoreData getCoreData() 
    {
        return coreData;
    }
    public ArrayList<ProvAccountData> getAccounts() 
    {
        return accounts;
    }
    public CodecList getWifiCodecs() 
    {
        return wifiCodecs;
    }
    public CodecList getCellCodecs() 
    {
        return cellCodecs;
    }
}
