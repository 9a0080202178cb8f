/*
 * Holds the settings for one transaction; its setters store values without validation or copying.
 * getResv and getMap therefore return the very array and map that were set, and changes made by
 * either side are seen by both. Of these fields, EmvKernelLogic.processEmv reads only transtype
 * and requestAmtPosition.
 */
package com.selderix.i9000s.api.emvkernel;

import java.util.HashMap;

public class EmvTransData {


	//交易类型
		private byte transtype;
		/**
		 * processEmv passes this value to the kernel as the amount argument of CCstartPBOC.
		 */
		private int requestAmtPosition;
		private boolean isEcashEnable;
		private boolean isSmEnable;
		private boolean isForceOnline;
		private byte EMVFlow;
		private byte slotType;
		private boolean isTransTypeSimpleFlow = false;
		private boolean isConfirmCardNo;
		private boolean isOnlyOffline;
		/**
		 * Defaults to a zeroed 3-byte array. setResv replaces the reference without checking its
		 * length, and null is accepted.
		 */
		private byte[] Resv = new byte[3];
		/**
		 * Starts empty. setMap swaps in the caller's own map object, and null is stored as given.
		 */
		private HashMap<String,Object> map = new HashMap<String,Object>();


        //输入交易类型
		public byte getTranstype() {
			// Raw type code. processEmv remaps 0x01, 0x05, 0x0C and 0x12 to kernel codes and
			// passes any other value through unchanged.
			return transtype;
		}

		public void setTranstype(byte transtype) {
			this.transtype = transtype;
		}

        //输入请求金额位置,
		public int getRequestAmtPosition() {
			return requestAmtPosition;
		}

		public void setRequestAmtPosition(int requestAmtPosition) {
			this.requestAmtPosition = requestAmtPosition;
		}

        //是否支持电子现金交易
		public boolean getIsEcashEnable() {
			return isEcashEnable;
		}

		public void setIsEcashEnable(boolean isEcashEnable) {
			this.isEcashEnable = isEcashEnable;
		}

        //是否支持SM
		public boolean getIsSmEnable() {
			return isSmEnable;
		}

		public void setIsSmEnable(boolean isSmEnable) {
			this.isSmEnable = isSmEnable;
		}

        //是否强制联机
		public boolean getIsForceOnline() {
			return isForceOnline;
		}

		public void setIsForceOnline(boolean isForceOnline) {
			this.isForceOnline = isForceOnline;
		}

        //载入EMVPBOC流程的基础设置
		public byte getEMVFlow() {
			return EMVFlow;
		}

		public void setEMVFlow(byte eMVFlow) {
			EMVFlow = eMVFlow;
		}

        //输入读卡类型
		public byte getSlotType() {
			return slotType;
		}

		public void setSlotType(byte slotType) {
			this.slotType = slotType;
		}

		public byte[] getResv() {
			return Resv;
		}

		public void setResv(byte resv[]) {
			Resv = resv;
		}

		public boolean isTransTypeSimpleFlow() {
			return isTransTypeSimpleFlow;
		}

		public void setTransTypeSimpleFlow(boolean isTransTypeSimpleFlow) {
			this.isTransTypeSimpleFlow = isTransTypeSimpleFlow;
		}


        //是否需要输入卡号确认
		public void setConfirmCardNo(boolean isConfirmCardNo) {
			this.isConfirmCardNo = isConfirmCardNo;
		}

		public boolean isConfirmCardNo() {
			return isConfirmCardNo;
		}

		public boolean isOnlyOffline() {
			return isOnlyOffline;
		}

        //是否仅仅离线?
		public void setOnlyOffline(boolean isOnlyOffline) {
			this.isOnlyOffline = isOnlyOffline;
		}


        /**
         * Always returns 0, whatever the object holds.
         */
        public int describeContents() {
            return 0;
        }

        /**
         赋值数据列表信息
         @param hashMap 数据列表信息
         */
        public void setMap(HashMap<String, Object> hashMap)
        {
            map=hashMap;
        }
        /**
         描述查询hashMap
         */
        public HashMap<String, Object> getMap()
        {

            return map;
        }
}
