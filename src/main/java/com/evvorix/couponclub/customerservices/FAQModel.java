/*
 * A serializable node of the FAQ tree; children is null for a leaf.
 */
package com.evvorix.couponclub.customerservices;

import java.io.Serializable;
import java.util.ArrayList;

public class FAQModel implements Serializable{
	public String id;
	public String question;
	public String answer;
	public ArrayList<FAQModel> children;
}
