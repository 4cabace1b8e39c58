package com.talderex.maintenance;

// Meeting request screen: the announcement screen, which already shows a meeting's date/time, agenda
// and creator, reached under its own class.
public class MeetingRequestActivity extends AnnouncementRequestActivity {
}
