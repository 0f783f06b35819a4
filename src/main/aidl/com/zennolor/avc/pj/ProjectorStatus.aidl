package com.zennolor.avc.pj;

parcelable ProjectorStatus;
