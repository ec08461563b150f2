/*
 * Gson target for a nested cloud-info reply. status and code appear at the top level and again
 * inside message. That message holds its own message object, Message_, which carries the
 * encryption flags, a key and a Register block. Register groups service address, port, delay and
 * device UUID with device, manufacturer, reseller and client descriptions. Each nested type is a
 * static class matched to its JSON object by its SerializedName keys.
 */
package ru.sytator.mobile.sytator.api.pojo;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("PMD")
public class CloudInfoResponse {

    @SerializedName("status")
    public long status;

    @SerializedName("code")
    public long code;

    @SerializedName("message")
    public Message message;

    @SerializedName("CloudServer")
    public String cloudServer;

    @SerializedName("CloudPort")
    public String cloudPort;

    
    public static class Message {
        @SerializedName("status")
        public long status;

        @SerializedName("code")
        public long code;

        /**
         * This inner message has a different type from the outer one, so the JSON must hold an
         * object here, not a string.
         */
        @SerializedName("message")
        public Message_ message;

        
        @SuppressWarnings("PMD.BeanMembersShouldSerialize")
        public static class Message_ {
            @SerializedName("ISCrypt")
            public boolean iSCrypt;

            @SerializedName("CryptoPosible")
            public boolean cryptoPosible;

            @SerializedName("CryptKey")
            public String cryptKey;

            /**
             * Register is declared inside Message but is reached through this field of Message_.
             */
            @SerializedName("Register")
            public Register register;
        }

        public static class Register {
            @SerializedName("ServiceIP")
            public String serviceIP;

            @SerializedName("SeviceRTSPPort")
            public String seviceRTSPPort;

            @SerializedName("ServiceRTSPDelay")
            public long serviceRTSPDelay;

            @SerializedName("DeviceUUID")
            public String deviceUUID;

            @SerializedName("DeviceDescription")
            public DeviceDescription deviceDescription;

            @SerializedName("ManufacturerDescription")
            public ManufacturerDescription manufacturerDescription;

            @SerializedName("ResellerDescription")
            public ResellerDescription resellerDescription;

            @SerializedName("ClientDescription")
            public ClientDescription clientDescription;

            
            @SuppressWarnings("PMD.AvoidFinalLocalVariable")
            public static class DeviceDescription {
                @SerializedName("Title")
                public String title;

                @SerializedName("Type")
                public long type;

                @SerializedName("Model")
                public String model;

                @SerializedName("SerialNumber")
                public String serialNumber;

                @SerializedName("Login")
                public String login;

                @SerializedName("Password")
                public String password;

                @SerializedName("PortHTTP")
                public String portHTTP;

                @SerializedName("PortRTSP")
                public String portRTSP;

                @SerializedName("IPAdress")
                public String iPAdress;

                /**
                 * Both lists start empty and stay empty when the key is absent, since Gson assigns
                 * only keys that are present; an explicit JSON null replaces them with null.
                 * IPAdresses is a list of string lists, with one inner list for each inner JSON
                 * array.
                 */
                @SerializedName("IPAdresses")
                public List<List<String>> iPAdresses = new ArrayList<List<String>>();

                @SerializedName("RTSPUri")
                public List<String> rTSPUri = new ArrayList<String>();
            }

            public static class ManufacturerDescription {
                @SerializedName("Title")
                public String title;
            }

            public static class ResellerDescription {
                @SerializedName("Title")
                public String title;
            }

            public static class ClientDescription {
                @SerializedName("Version")
                public String version;
            }
        }
    }

}
