package com.jirbo.adcolony;

public class AdColonyAdapter {
}
