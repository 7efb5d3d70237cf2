/*
 * Defines ReportData, the nano protobuf message of one report record. clear sets every field to
 * its default and the constructor calls it, so a new message starts empty; writeTo and
 * computeSerializedSize walk the fields in number order and skip the same default values;
 * mergeFrom reads tag after tag into the fields until the input ends; parseFrom merges raw bytes
 * into a fresh message. Adding a field means touching the declaration, clear, writeTo,
 * computeSerializedSize and mergeFrom together.
 */
package com.qualefen.base.protocol.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

/**
 * Protobuf messages of the report files.
 */
public final class DataManager {

    /**
     * Private so the holder class is never instantiated; it only groups the message types.
     */
    private DataManager() {
    }

    /**
     * One report record. Field numbers run from 1 in the order PublicWriter fills the fields;
     * strings default to "", numbers to 0, and fields at their default are not written.
     */
    public static final class ReportData extends MessageNano {
        /**
         * String fields must never be null: writeString and stringSize call equals on them, so a
         * null makes writing or sizing throw NullPointerException.
         */
        public String sessionId;           // 1
        public String brand;               // 2
        public String model;               // 3
        public String deviceID;            // 4
        public String ruid;                // 5
        public String corpid;              // 6
        public String clientId;            // 7
        public String version;             // 8
        /**
         * Numbers are written as varints with wire type 0; a negative int32 such as osType = -1
         * takes ten bytes on the wire.
         */
        public int osType;                 // 9
        public String appVersion;          // 10
        public String appName;             // 11
        public String appPackage;          // 12
        public int androidVersion;         // 13
        public String className;           // 14
        public String stackMsg;            // 15
        public int env;                    // 16
        public String appModuleName;       // 17
        public int netType;                // 18
        /**
         * ctime and duration are 64-bit and written with writeInt64, so values past the int range
         * survive a round trip.
         */
        public long ctime;                 // 19
        public int stackMsgType;           // 20
        public int errorPlatformType;      // 21
        public String sdkVersion;          // 22
        public long duration;              // 23
        public String jsRole;              // 24
        public String jsScene;             // 25
        public String source;              // 26
        public int errorSourceType;        // 27
        public String optJson;             // 28
        public String ovCorpId;            // 29

        public ReportData() {
            // Clearing here is what gives a new message empty strings and zeros instead of null
            // strings.
            clear();
        }

        /**
         * Resets to the same defaults writeTo skips, so a cleared message writes no bytes for its
         * own fields.
         */
        public ReportData clear() {
            sessionId = "";
            brand = "";
            model = "";
            deviceID = "";
            ruid = "";
            corpid = "";
            clientId = "";
            version = "";
            osType = 0;
            appVersion = "";
            appName = "";
            appPackage = "";
            androidVersion = 0;
            className = "";
            stackMsg = "";
            env = 0;
            appModuleName = "";
            netType = 0;
            ctime = 0L;
            stackMsgType = 0;
            errorPlatformType = 0;
            sdkVersion = "";
            duration = 0L;
            jsRole = "";
            jsScene = "";
            source = "";
            errorSourceType = 0;
            optJson = "";
            ovCorpId = "";
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            // Fields go out in ascending number and a field at its default writes nothing, so a
            // record with only appName set writes just field 11.
            writeString(output, 1, sessionId);
            writeString(output, 2, brand);
            writeString(output, 3, model);
            writeString(output, 4, deviceID);
            writeString(output, 5, ruid);
            writeString(output, 6, corpid);
            writeString(output, 7, clientId);
            writeString(output, 8, version);
            if (osType != 0) output.writeInt32(9, osType);
            writeString(output, 10, appVersion);
            writeString(output, 11, appName);
            writeString(output, 12, appPackage);
            if (androidVersion != 0) output.writeInt32(13, androidVersion);
            writeString(output, 14, className);
            writeString(output, 15, stackMsg);
            if (env != 0) output.writeInt32(16, env);
            writeString(output, 17, appModuleName);
            if (netType != 0) output.writeInt32(18, netType);
            if (ctime != 0L) output.writeInt64(19, ctime);
            if (stackMsgType != 0) output.writeInt32(20, stackMsgType);
            if (errorPlatformType != 0) output.writeInt32(21, errorPlatformType);
            writeString(output, 22, sdkVersion);
            if (duration != 0L) output.writeInt64(23, duration);
            writeString(output, 24, jsRole);
            writeString(output, 25, jsScene);
            writeString(output, 26, source);
            if (errorSourceType != 0) output.writeInt32(27, errorSourceType);
            writeString(output, 28, optJson);
            writeString(output, 29, ovCorpId);
            // super.writeTo runs after the fields, matching super.computeSerializedSize at the
            // start of the size sum; the two must stay paired so the computed size equals the
            // bytes written.
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            // Each term mirrors one write in writeTo with the same default test; a field counted
            // here but not written, or the reverse, leaves a size that differs from the serialized
            // bytes.
            int size = super.computeSerializedSize();
            size += stringSize(1, sessionId);
            size += stringSize(2, brand);
            size += stringSize(3, model);
            size += stringSize(4, deviceID);
            size += stringSize(5, ruid);
            size += stringSize(6, corpid);
            size += stringSize(7, clientId);
            size += stringSize(8, version);
            if (osType != 0) size += CodedOutputByteBufferNano.computeInt32Size(9, osType);
            size += stringSize(10, appVersion);
            size += stringSize(11, appName);
            size += stringSize(12, appPackage);
            if (androidVersion != 0) size += CodedOutputByteBufferNano.computeInt32Size(13, androidVersion);
            size += stringSize(14, className);
            size += stringSize(15, stackMsg);
            if (env != 0) size += CodedOutputByteBufferNano.computeInt32Size(16, env);
            size += stringSize(17, appModuleName);
            if (netType != 0) size += CodedOutputByteBufferNano.computeInt32Size(18, netType);
            if (ctime != 0L) size += CodedOutputByteBufferNano.computeInt64Size(19, ctime);
            if (stackMsgType != 0) size += CodedOutputByteBufferNano.computeInt32Size(20, stackMsgType);
            if (errorPlatformType != 0) size += CodedOutputByteBufferNano.computeInt32Size(21, errorPlatformType);
            size += stringSize(22, sdkVersion);
            if (duration != 0L) size += CodedOutputByteBufferNano.computeInt64Size(23, duration);
            size += stringSize(24, jsRole);
            size += stringSize(25, jsScene);
            size += stringSize(26, source);
            if (errorSourceType != 0) size += CodedOutputByteBufferNano.computeInt32Size(27, errorSourceType);
            size += stringSize(28, optJson);
            size += stringSize(29, ovCorpId);
            return size;
        }

        /**
         * Tags are (field number << 3) | wire type: 2 for strings, 0 for int32 and int64.
         * Unknown fields are skipped.
         */
        @Override
        public ReportData mergeFrom(CodedInputByteBufferNano input) throws IOException {
            // A field that appears twice keeps the last value read, and merging into a filled
            // message overwrites only the fields present in the input.
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    // readTag returns 0 at the end of the input, which ends the message.
                    case 0: return this;
                    // Worked tags: sessionId is field 1 as a string, (1 << 3) | 2 = 10; osType is
                    // field 9 as a varint, 9 << 3 = 72; ovCorpId is field 29, (29 << 3) | 2 = 234.
                    case 10: sessionId = input.readString(); break;
                    case 18: brand = input.readString(); break;
                    case 26: model = input.readString(); break;
                    case 34: deviceID = input.readString(); break;
                    case 42: ruid = input.readString(); break;
                    case 50: corpid = input.readString(); break;
                    case 58: clientId = input.readString(); break;
                    case 66: version = input.readString(); break;
                    case 72: osType = input.readInt32(); break;
                    case 82: appVersion = input.readString(); break;
                    case 90: appName = input.readString(); break;
                    case 98: appPackage = input.readString(); break;
                    case 104: androidVersion = input.readInt32(); break;
                    case 114: className = input.readString(); break;
                    case 122: stackMsg = input.readString(); break;
                    // From field 16 on, tags are 128 or more and take two varint bytes on the
                    // wire; readTag still returns the whole number, e.g. 16 << 3 = 128 for env.
                    case 128: env = input.readInt32(); break;
                    case 138: appModuleName = input.readString(); break;
                    case 144: netType = input.readInt32(); break;
                    case 152: ctime = input.readInt64(); break;
                    case 160: stackMsgType = input.readInt32(); break;
                    case 168: errorPlatformType = input.readInt32(); break;
                    case 178: sdkVersion = input.readString(); break;
                    case 184: duration = input.readInt64(); break;
                    case 194: jsRole = input.readString(); break;
                    case 202: jsScene = input.readString(); break;
                    case 210: source = input.readString(); break;
                    case 216: errorSourceType = input.readInt32(); break;
                    case 226: optJson = input.readString(); break;
                    case 234: ovCorpId = input.readString(); break;
                    default:
                        // parseUnknownField skips the unknown field's bytes and returns false only
                        // for an end-group tag, which ends this message.
                        if (!WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                }
            }
        }

        public static ReportData parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
            // Merging into a new ReportData means any field missing from data keeps the default
            // clear gave it.
            return MessageNano.mergeFrom(new ReportData(), data);
        }

        private static void writeString(CodedOutputByteBufferNano output, int field, String value)
                throws IOException {
            // The default is left out of the output, as protobuf readers fill a missing string
            // with the same default.
            if (!value.equals("")) {
                output.writeString(field, value);
            }
        }

        private static int stringSize(int field, String value) {
            // Zero for a default string, matching writeString, which writes nothing for it.
            return value.equals("") ? 0 : CodedOutputByteBufferNano.computeStringSize(field, value);
        }
    }
}
