/*
 * Holds one month's spending figures: month, year and combined labels, total and fuel cost, and
 * min and max probeg. The first constructor sets everything but id, and the other members are
 * plain getters and setters.
 */
package ru.branetia.autolog.stat;

public class StatConsumsMonth {
	private int id;
	private String m_fuel;
	private String y_fuel;
	private String my_fuel;
	private Float s_cost;
	private Float s_cost_fuel;
	private int min_probeg;
	private int max_probeg;
	
	/**
	 * minprobeg and maxprobeg are unboxed into int fields, so passing null throws
	 * NullPointerException. The Float arguments are stored as given and may be null. id stays 0.
	 */
	public StatConsumsMonth(String mfuel, String yfuel, String myfuel,
			               Float scost, Float scostfuel, Integer minprobeg, Integer maxprobeg) {
		super();
		this.m_fuel = mfuel;
		this.y_fuel = yfuel;
		this.my_fuel = myfuel;
		this.s_cost = scost;		
		this.s_cost_fuel = scostfuel;
		this.min_probeg = minprobeg;		
		this.max_probeg = maxprobeg;		
	}
	
	/**
	 * Leaves the String and Float fields null and the int fields 0 until the setters are called.
	 */
	public StatConsumsMonth() {		
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getM_fuel() {
		return m_fuel;
	}
	
	public String getY_fuel() {
		return y_fuel;
	}
	
	public void setY_fuel(String y_fuel) {
		this.y_fuel = y_fuel;
	}
	
	public void setM_fuel(String m_fuel) {
		this.m_fuel = m_fuel;
	}

	public String getMy_fuel() {
		return my_fuel;
	}

	public void setMy_fuel(String my_fuel) {
		this.my_fuel = my_fuel;
	}

	public Float getS_cost() {
		return s_cost;
	}

	public void setS_cost(Float s_cost) {
		this.s_cost = s_cost;
	}

	public Float getS_cost_fuel() {
		return s_cost_fuel;
	}

	public void setS_cost_fuel(Float s_cost_fuel) {
		this.s_cost_fuel = s_cost_fuel;
	}

	public int getMin_probeg() {
		return min_probeg;
	}

	public void setMin_probeg(int min_probeg) {
		this.min_probeg = min_probeg;
	}

	public int getMax_probeg() {
		return max_probeg;
	}

	public void setMax_probeg(int max_probeg) {
		this.max_probeg = max_probeg;
	}
	
}
