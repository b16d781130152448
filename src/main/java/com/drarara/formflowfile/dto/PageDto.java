/*
 * Holds one page of query results with the paging figures a client needs: total row count, page
 * size, page count, current index and neighbouring page numbers. The constructors chain from two
 * to four arguments, each adding to the state the shorter one sets, and only the three- and
 * four-argument forms compute totalPages. The getters recompute the previous and next page numbers
 * from pageIndex and totalPages on every call.
 */
package com.drarara.formflowfile.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.List;

@ApiModel(value = "PageDto", description = "分页实体对象")
public class PageDto<T> implements Serializable {
	private static final long serialVersionUID = -377407392316755281L;
	
	@ApiModelProperty(value = "总条数", example = "总条数")
	private int totalCount = 0;

	@ApiModelProperty(value = "每页行数", example = "每页行数")
	private int pageSize = 20;

	@ApiModelProperty(value = "总共多少页", example = "总共多少页")
	private int totalPages;

	@ApiModelProperty(value = "上一页", example = "上一页")
	private int pre;

	@ApiModelProperty(value = "下一页", example = "下一页")
	private int next;

	@ApiModelProperty(value = "当前页号", example = "当前页号")
	private int pageIndex;

	@ApiModelProperty(value = "结果集合", example = "结果集合")
	private List<T> items;

	public PageDto() {

	}

	public PageDto(int totalCount, List<T> items) {
		this.totalCount = totalCount;
		this.items = items;
	}

	public PageDto(int totalCount, List<T> items, int pageSize) {
		this(totalCount, items);
		this.pageSize = pageSize;
		// A page size of -1 yields exactly one page instead of going through the division below.
		if (pageSize == -1) {
			this.totalPages = 1;
		} else {
			// Ceiling division: 45 rows at 20 per page give (45 + 19) / 20 = 3 pages, and zero
			// rows give 0.
			this.totalPages = (this.totalCount + this.pageSize - 1) / this.pageSize;
		}
	}

	public PageDto(int totalCount, List<T> items, int pageIndex, int pageSize) {
		this(totalCount, items, pageSize);
		this.pageIndex = pageIndex;
		// getPre and getNext do not read the pre and next fields set here; they derive their
		// values from pageIndex.
		if (this.totalPages == 1) {
			this.pre = 1;
			this.next = 1;
		}else {
			if (this.totalPages == this.pageIndex) {
				this.pre = this.totalPages - 1;
				this.next = this.totalPages;
			} else {
				this.pre = this.totalPages - 1;
				this.next = this.totalPages + 1;
			}
		}
	}

	public int getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public int getTotalPages() {
		return totalPages;
	}

	public void setTotalPages(int totalPages) {
		this.totalPages = totalPages;
	}

	public int getPageIndex() {
		return pageIndex;
	}

	public void setPageIndex(int pageIndex) {
		this.pageIndex = pageIndex;
	}

	public int getPre() {
		// Clamped to at least 1: page 1 gives 1, page 3 gives 2.
		return pageIndex - 1 <= 0 ? 1 : pageIndex - 1;
	}

	// pre is derived from pageIndex, so the setter ignores its argument
	public void setPre(int pre) {
	}

	public int getNext() {
		// Clamped to totalPages: page 3 of 3 gives 3, page 2 of 3 gives 3.
		return pageIndex + 1 > totalPages ? totalPages : pageIndex + 1;
	}

	// next is derived from pageIndex and totalPages, so the setter ignores its argument
	public void setNext(int next) {
	}

	public List<T> getItems() {
		return items;
	}

	public void setItems(List<T> items) {
		this.items = items;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("总条数:").append(this.totalCount).append(",总页:").append(this.totalPages).append(",当前页:").append(this.pageIndex);
		return sb.toString();
	}
}
