package com.jirbo.adcolony;

public class AdColony {
}
